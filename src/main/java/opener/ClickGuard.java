package opener;

import android.os.SystemClock;

/** Drops a tap or key that follows the previous accepted one too closely (a double tap). */
public final class ClickGuard {
    private static final long INTERVAL_MS = 500;
    private static long lastAccepted = -INTERVAL_MS;

    private ClickGuard() {
    }

    /** True when the input comes within 500 ms of the last accepted one; else it is accepted. */
    public static synchronized boolean isBlocked() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastAccepted < INTERVAL_MS) {
            return true;
        }
        lastAccepted = now;
        return false;
    }
}
