package anim;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.util.Property;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Builds one animator that drives several view properties, each over its own slice of the total
 * time: a part starts after its delay, runs for its duration with its own interpolator, and holds
 * its start value before and its end value after.
 */
public final class AnimatorHelper {
    private AnimatorHelper() {
    }

    /** One property of one view: from and to values, delay and duration in milliseconds. */
    public static final class PropertyAnim {
        final View view;
        final Property<View, Float> property;
        final float from;
        final float to;
        final float delay;
        final float duration;
        final TimeInterpolator interpolator;

        public PropertyAnim(View view, Property<View, Float> property, float from, float to,
                            float delay, float duration, TimeInterpolator interpolator) {
            this.view = view;
            this.property = property;
            this.from = from;
            this.to = to;
            this.delay = delay;
            this.duration = duration;
            this.interpolator = interpolator;
        }

        void apply(float elapsed) {
            float fraction = duration <= 0 ? (elapsed >= delay ? 1f : 0f)
                    : Math.max(0f, Math.min(1f, (elapsed - delay) / duration));
            if (interpolator != null) {
                fraction = interpolator.getInterpolation(fraction);
            }
            property.set(view, from + (to - from) * fraction);
        }
    }

    /** An animator of durationMs that plays all parts; the caller starts it. */
    public static ValueAnimator createAnimator(int durationMs, PropertyAnim... parts) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, durationMs);
        animator.setDuration(durationMs);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            float elapsed = (float) animation.getAnimatedValue();
            for (PropertyAnim part : parts) {
                part.apply(elapsed);
            }
        });
        return animator;
    }
}
