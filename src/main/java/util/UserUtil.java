package util;

import android.content.Context;
import android.os.Process;
import android.os.UserHandle;
import android.provider.Settings;

/** The device user the code runs for. */
public final class UserUtil {
    /** Settings.Global: 1 while the device is in repair mode (another user lent to a repairer). */
    private static final String REPAIR_MODE_ACTIVE = "repair_mode_active";
    /** The uid range of one user, as Android numbers them. */
    private static final int PER_USER_RANGE = 100000;

    private UserUtil() {
    }

    public static boolean isRepairMode(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), REPAIR_MODE_ACTIVE, 0) == 1;
    }

    /**
     * The id of the user this process runs for: 0 for the device's owner. The lockscreen writes the
     * shared carousel state only for the owner, and starts the app's pages for this user.
     */
    public static int getLockState() {
        return Process.myUid() / PER_USER_RANGE;
    }

    public static boolean isOwner() {
        return Process.myUserHandle().equals(UserHandle.getUserHandleForUid(0));
    }
}
