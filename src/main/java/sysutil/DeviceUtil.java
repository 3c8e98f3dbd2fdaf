package sysutil;

import android.content.Context;
import android.provider.Settings;

/** The device's lockscreen state as the magazine's carousel depends on it. */
public final class DeviceUtil {
    /** Settings.Secure: 1 when the user turned the lockscreen off ("None"). */
    private static final String LOCKSCREEN_DISABLED = "lockscreen.disabled";

    private DeviceUtil() {
    }

    /** Without a lockscreen there is nothing for the carousel to show on. */
    public static boolean isLockscreenDisabled(Context context) {
        return Settings.Secure.getInt(context.getContentResolver(), LOCKSCREEN_DISABLED, 0) == 1;
    }
}
