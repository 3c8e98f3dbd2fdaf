package com.transsion.magazineservice.wallpaper.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import anim.Interpolators;

/**
 * The lockscreen picture of the wallpaper screen: play() lets it rise into view, stay a moment
 * and fade away again, to show that the lockscreen now takes its wallpapers from here.
 */
public class EnterAnimImgView extends ImageView {
    private static final long IN_MS = 400;
    private static final long HOLD_MS = 1200;
    private static final long OUT_MS = 300;
    private boolean playing;

    public EnterAnimImgView(Context context) {
        super(context);
    }

    public EnterAnimImgView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EnterAnimImgView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Ignored while it is still playing. */
    public void play() {
        if (playing) {
            return;
        }
        playing = true;
        animate().cancel();
        setAlpha(0f);
        setTranslationY(getResources().getDisplayMetrics().density * 48);
        setVisibility(VISIBLE);
        animate().alpha(1f).translationY(0f).setDuration(IN_MS).setInterpolator(Interpolators.DEFAULT)
                .withEndAction(() -> animate().alpha(0f).setStartDelay(HOLD_MS).setDuration(OUT_MS)
                        .withEndAction(this::onPlayed).start())
                .start();
    }

    private void onPlayed() {
        animate().setStartDelay(0);
        setVisibility(GONE);
        playing = false;
    }
}
