package com.transsion.magazineservice.wallpaper.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.transsion.magazineservice.hios.R;

import anim.Interpolators;

/**
 * The bar at the bottom of the wallpaper screen that offers to show these wallpapers on the
 * lockscreen too. It starts hidden; setListeners binds its two buttons and slides it in.
 */
public class OpenLockBottomBar extends LinearLayout {
    private static final long SLIDE_MS = 300;

    public OpenLockBottomBar(Context context) {
        super(context);
    }

    public OpenLockBottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OpenLockBottomBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** ok: the user turns the lockscreen wallpapers on; cancel: the user closes the bar. */
    public void setListeners(Runnable ok, Runnable cancel) {
        findViewById(R.id.lock_bar_ok).setOnClickListener(v -> ok.run());
        findViewById(R.id.lock_bar_cancel).setOnClickListener(v -> cancel.run());
        animate().cancel();
        setVisibility(VISIBLE);
        setTranslationY(getHeight() > 0 ? getHeight() : getResources().getDimensionPixelSize(R.dimen.item_default_notify_bar_height));
        animate().translationY(0f).setDuration(SLIDE_MS).setInterpolator(Interpolators.DEFAULT).start();
    }

    /** Slides out, then is gone. */
    public void hideBar() {
        animate().cancel();
        animate().translationY(getHeight()).setDuration(SLIDE_MS).setInterpolator(Interpolators.DEFAULT)
                .withEndAction(() -> setVisibility(GONE)).start();
    }

    public void hideImmediately() {
        animate().cancel();
        setTranslationY(0f);
        setVisibility(GONE);
    }
}
