package api;

import android.os.Bundle;
import android.os.HandlerThread;

/**
 * Stand-in for the lockscreen host's side of the plug-in contract (the host is a system lockscreen
 * that cannot be had here): what the plug-in calls on the host that loaded it.
 */
public interface MagazineHost {
    /** A started background thread of the host, for the plug-in's reads of the app's data. */
    HandlerThread getOutHandlerThread();

    /** The plug-in switched the wallpaper (or, with wid "0", the host's default one). */
    void notifySysUiWpSwitched(Bundle params);

    /** The wallpaper's kind switched: to_lock_wp_type "user_wp" or "magazine_wp". */
    void notifySysUiWpSwitchedOS145(Bundle params);

    /** The ribbon's top, as a distance from the host view's bottom; 0 when no ribbon shows. */
    void notifySysUiRibbonYChangedOS15(int distanceFromBottom);
}
