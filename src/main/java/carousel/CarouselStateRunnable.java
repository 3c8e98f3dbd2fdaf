package carousel;

import android.util.Pair;

/** A main-thread step that applies the result of a carousel query: whether it is on, and whether the query reached the app. */
public abstract class CarouselStateRunnable implements Runnable {
    private final Boolean enabled;
    private final Boolean success;

    protected CarouselStateRunnable(Boolean enabled, Boolean success) {
        this.enabled = enabled;
        this.success = success;
    }

    /** (enabled, ready): a failed query counts as off and not ready. */
    protected Pair<Boolean, Boolean> resolve() {
        boolean ready = Boolean.TRUE.equals(success);
        return new Pair<>(ready && Boolean.TRUE.equals(enabled), ready);
    }
}
