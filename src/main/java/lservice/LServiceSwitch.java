package lservice;

import app.AppContextHolder;
import util.LockscreenSettings;

/** Whether Google Play's lockscreen service has the lockscreen, read when first used. */
public final class LServiceSwitch {
    public static boolean enabled = LockscreenSettings.isGooglePlayLserviceEnabled(AppContextHolder.getContext());

    private LServiceSwitch() {
    }
}
