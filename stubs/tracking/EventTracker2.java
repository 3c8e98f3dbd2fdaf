package tracking;

import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

import log.Logger;

/**
 * Stand-in for the second analytics SDK (named events and user properties): it logs each call
 * under the tag "Analytics" and sends nothing. trackEventOnce logs a name once per process.
 */
public final class EventTracker2 {
    private static final Set<String> ONCE = new HashSet<>();

    private EventTracker2() {
    }

    public static void track(String event, Bundle params) {
        Logger.i("Analytics", "event2 " + event + (params == null ? "" : " " + params));
    }

    public static void trackEvent(String event, Bundle params) {
        track(event, params);
    }

    public static void onEvent(String event, Bundle params) {
        track(event, params);
    }

    public static void trackEventOnce(String event, Bundle params) {
        synchronized (ONCE) {
            if (!ONCE.add(event)) {
                return;
            }
        }
        track(event, params);
    }

    public static void setProperty(String name, String value) {
        Logger.i("Analytics", "property " + name + "=" + value);
    }

    public static void remove(String name, String value) {
        Logger.i("Analytics", "property removed " + name);
    }

    public static void flush() {
        Logger.i("Analytics", "flush2");
    }
}
