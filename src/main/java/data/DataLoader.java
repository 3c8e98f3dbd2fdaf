package data;

import android.os.Handler;

import lockscreen.magazine.MagazineManager;
import tracking.EventTracker;

/**
 * Where the lockscreen plug-in's events go: the analytics SDK, on the host's background thread so
 * that the lockscreen never waits for it.
 */
public class DataLoader {
    /** The app's analytics event id. */
    private static final int EVENT_ID = 2508;
    private final MagazineManager manager;
    private Handler handler;

    public DataLoader(MagazineManager manager) {
        this.manager = manager;
    }

    /** keyValues alternate key, value. */
    public void track(String event, String... keyValues) {
        handler().post(() -> EventTracker.reportEvent(EVENT_ID, event, keyValues));
    }

    private synchronized Handler handler() {
        if (handler == null) {
            handler = new Handler(manager.getOutHandlerThread().getLooper());
        }
        return handler;
    }
}
