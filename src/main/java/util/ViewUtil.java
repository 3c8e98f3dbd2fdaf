package util;

import android.content.Context;
import android.os.UserManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import java.util.Locale;

import app.AppContextHolder;

/** State of the screen around the lockscreen's views. */
public final class ViewUtil {
    /** Settings.Secure navigation_mode of gesture navigation. */
    private static final int NAV_MODE_GESTURAL = 2;

    private ViewUtil() {
    }

    /**
     * True until the user first unlocks after a restart: the app's storage is still locked then,
     * so its pages cannot be opened.
     */
    public static boolean isKeyguardLocked() {
        UserManager userManager = (UserManager) AppContextHolder.getContext().getSystemService(Context.USER_SERVICE);
        return !userManager.isUserUnlocked();
    }

    public static boolean isGestureNav(Context context) {
        return Settings.Secure.getInt(context.getContentResolver(), "navigation_mode", 0) == NAV_MODE_GESTURAL;
    }

    public static boolean isRtl() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    /** Null-safe; leaves the view alone when it already has that visibility. */
    public static void setVisibility(View view, int visibility) {
        if (view != null && view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }
}
