package lockscreen.ribbon;

import android.os.Bundle;
import android.util.Pair;

import data.DataLoader;

/**
 * The lockscreen's page-view events: screen sessions, the wallpaper set while the screen was off
 * (kept until the screen turns on, when it is seen), ribbon clicks and wallpaper switches.
 */
public class PvTracker {
    private String openSession;
    private Pair<Bundle, String> pending;

    public void recordWallpaperChange(DataLoader loader, String action, String reason) {
        loader.track("lockscreen_wp_change", "action", action, "reason", reason);
    }

    public void recordClick(DataLoader loader, String session, Bundle data) {
        loader.track("lockscreen_ribbon_click", "session", session, "wpId", idOf(data), "source", data.getString("source"));
    }

    public void startSession(DataLoader loader, String session) {
        openSession = session;
        loader.track("lockscreen_session_start", "session", session);
    }

    /** Ends the session only once, and only if it is the open one. */
    public void endSession(DataLoader loader, String session) {
        if (session != null && session.equals(openSession)) {
            openSession = null;
            loader.track("lockscreen_session_end", "session", session);
        }
    }

    public void setPending(Bundle data, String session) {
        pending = new Pair<>(data, session);
    }

    /** The parked wallpaper and its session, left parked; null when none. */
    public Pair<Bundle, String> takePending() {
        return pending;
    }

    public void clearPending() {
        pending = null;
    }

    public void sendPending(DataLoader loader, String session, Bundle data) {
        loader.track("lockscreen_wp_show", "session", session, "wpId", idOf(data), "source", data.getString("source"));
    }

    /** One more wallpaper shown on the lockscreen. */
    public void reportPv(DataLoader loader) {
        loader.track("lockscreen_pv");
    }

    private static String idOf(Bundle data) {
        String id = data.getString("magazine_id");
        return id != null ? id : data.getString("wid");
    }
}
