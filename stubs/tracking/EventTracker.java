package tracking;

import android.content.Context;

import log.Logger;

/**
 * Stand-in for the analytics SDK that the app reports its events to (event id 2508 and others):
 * it logs each event under the tag "Analytics" and sends nothing.
 */
public final class EventTracker {
    private EventTracker() {
    }

    public static void init(Context context, String app, boolean debug) {
        Logger.i("Analytics", "init app=" + app + " debug=" + debug);
    }

    public static void track(int id, String event, String key, String value) {
        trackWithParams(id, event, key, value);
    }

    public static void report(int id, String event, String key, String value) {
        trackWithParams(id, event, key, value);
    }

    public static void reportEvent(int id, String event, String... keyValues) {
        trackWithParams(id, event, keyValues);
    }

    /** keyValues alternate key, value. */
    public static void trackWithParams(int id, String event, String... keyValues) {
        StringBuilder sb = new StringBuilder("event ").append(id).append(' ').append(event);
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            sb.append(' ').append(keyValues[i]).append('=').append(keyValues[i + 1]);
        }
        Logger.i("Analytics", sb.toString());
    }

    public static void flush() {
        Logger.i("Analytics", "flush");
    }
}
