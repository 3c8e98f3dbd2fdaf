package env;

import prefs.PreferenceStore;

import tracking.EventTracker;

import wps.util.SystemPropertyReader;

/**
 * How this install runs: which network setup and server host it uses, whether network work is
 * batched through WorkManager ("slim network enhance"), and the analytics session.
 */
public final class Environment {
    private static final Session SESSION = new Session();

    private Environment() {
    }

    /** MsApp's network setup: NetworkInitializer when set, else NetManager's interceptors. */
    public static boolean useNetworkInitializer() {
        return SystemPropertyReader.getBoolean("debug.magazine.net.initializer", false);
    }

    /** AdUrls' production host: the alternate one when set. */
    public static boolean useAlternateHost() {
        return SystemPropertyReader.getBoolean("debug.magazine.alt.host", false);
    }

    public static boolean isNetworkEnhanceEnabled() {
        return PreferenceStore.getInstance().getBoolean("slim_network_enhance_enabled", false);
    }

    public static Session getSession() {
        return SESSION;
    }

    /** The analytics session: commit hands the events gathered so far to the tracker. */
    public static final class Session {
        public void commit() {
            EventTracker.flush();
        }
    }
}
