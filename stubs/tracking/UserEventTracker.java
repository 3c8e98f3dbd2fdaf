package tracking;

import log.Logger;

/** Stand-in for the analytics of the user's on/off choices: logs each one and sends nothing. */
public final class UserEventTracker {
    private UserEventTracker() {
    }

    public static void track(String state, String from) {
        Logger.i("Analytics", "user " + state + " from " + from);
    }
}
