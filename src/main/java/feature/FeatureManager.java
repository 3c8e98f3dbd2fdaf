package feature;

import android.content.Context;

import util.LockscreenSettings;

/** Which of the magazine's own settings this device offers, and who has its lockscreen. */
public final class FeatureManager {
    private static final FeatureManager INSTANCE = new FeatureManager();

    /**
     * Whether this device lets the user turn the magazine on and off and choose where it shows
     * (the settings' main switch and display setting rows). On on a normal phone.
     */
    public static boolean enabled = true;

    private FeatureManager() {
    }

    public static FeatureManager getInstance() {
        return INSTANCE;
    }

    public boolean isFeatureEnabled() {
        return enabled;
    }

    /**
     * Whether Google Play's lockscreen service has the lockscreen instead of the magazine; while
     * it has, the magazine's lockscreen carousel does not count as on.
     */
    public boolean isStatusFlagSet(Context context) {
        return LockscreenSettings.isGooglePlayLserviceEnabled(context);
    }
}
