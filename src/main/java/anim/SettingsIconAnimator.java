package anim;

import android.animation.ValueAnimator;
import android.view.View;
import android.widget.ImageView;

/** Brings the settings icon back (fade and grow in) once the layer that hid it is gone. */
public class SettingsIconAnimator {
    private final ImageView icon;

    public SettingsIconAnimator(ImageView icon) {
        this.icon = icon;
    }

    public void play() {
        if (icon == null) {
            return;
        }
        icon.setAlpha(0f);
        icon.setVisibility(View.VISIBLE);
        ValueAnimator animator = AnimatorHelper.createAnimator(300,
                new AnimatorHelper.PropertyAnim(icon, View.ALPHA, 0f, 1f, 0, 300, Interpolators.DEFAULT),
                new AnimatorHelper.PropertyAnim(icon, View.SCALE_X, 0.8f, 1f, 0, 300, Interpolators.DEFAULT),
                new AnimatorHelper.PropertyAnim(icon, View.SCALE_Y, 0.8f, 1f, 0, 300, Interpolators.DEFAULT));
        animator.start();
    }
}
