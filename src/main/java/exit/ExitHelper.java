package exit;

import android.app.Activity;

/** How the wallpaper screen is left. */
public final class ExitHelper {
    private ExitHelper() {
    }

    /** The user leaves (back button or back icon): the screen closes with the usual transition. */
    public static void exit(Activity activity) {
        activity.finish();
    }

    /**
     * The screen went off while this screen was shown: it closes at once, without a transition,
     * so the lockscreen shows when the screen comes back on.
     */
    public static void closeWhenScreenOff(Activity activity) {
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }
}
