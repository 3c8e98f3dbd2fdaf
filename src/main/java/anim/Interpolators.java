package anim;

import android.animation.TimeInterpolator;
import android.view.animation.PathInterpolator;

/** The easing curves of the app's animations. */
public final class Interpolators {
    /** Starts fast and settles slowly (the standard ease of the platform's own transitions). */
    public static final TimeInterpolator DEFAULT = new PathInterpolator(0.4f, 0f, 0.2f, 1f);

    private Interpolators() {
    }
}
