package com.transsion.magazineservice.wallpaper.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.transsion.magazineservice.hios.R;

import anim.Interpolators;

/**
 * The layer over the wallpapers that asks the user to turn the magazine on: just its swipe page
 * (OPEN_SERVICE), or the swipe page and the lockscreen wallpapers together
 * (OPEN_LOCK_AND_SERVICE). It takes every touch while it shows.
 */
public class OpenServiceLayer extends FrameLayout {
    private static final long FADE_MS = 300;

    public enum Mode {
        OPEN_SERVICE,
        OPEN_LOCK_AND_SERVICE
    }

    public OpenServiceLayer(Context context) {
        super(context);
    }

    public OpenServiceLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OpenServiceLayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Fades in with the text of the mode; onOpen runs when the user taps the open button. */
    public void show(Mode mode, Runnable onOpen) {
        TextView message = findViewById(R.id.service_layer_message);
        message.setText(mode == Mode.OPEN_LOCK_AND_SERVICE
                ? R.string.wp_service_layer_lock_and_service : R.string.wp_service_layer_service);
        findViewById(R.id.service_layer_open).setOnClickListener(v -> onOpen.run());
        animate().cancel();
        setAlpha(0f);
        setVisibility(VISIBLE);
        animate().alpha(1f).setDuration(FADE_MS).setInterpolator(Interpolators.DEFAULT).start();
    }

    /** Fades out, then is gone; the open button takes no further taps. */
    public void hide() {
        findViewById(R.id.service_layer_open).setOnClickListener(null);
        animate().cancel();
        animate().alpha(0f).setDuration(FADE_MS).setInterpolator(Interpolators.DEFAULT)
                .withEndAction(() -> setVisibility(GONE)).start();
    }
}
