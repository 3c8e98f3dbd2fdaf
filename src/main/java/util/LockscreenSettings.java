package util;

import android.content.Context;
import android.provider.Settings;

/** The system settings that the app and the lockscreen share about the magazine. */
public final class LockscreenSettings {
    /** Settings.Global: 1 while the lockscreen lets the ribbon open its window. */
    public static final String OPEN_WINDOW_SETTING = "lockscreen_ribbon_open_window";
    private static final String GOOGLE_PLAY_LSERVICE = "google_play_lservice_enabled";

    private LockscreenSettings() {
    }

    /** Whether Google Play's own lockscreen service has the lockscreen instead of the magazine. */
    public static boolean isGooglePlayLserviceEnabled(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), GOOGLE_PLAY_LSERVICE, 0) == 1;
    }
}
