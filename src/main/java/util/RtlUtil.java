package util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.view.View;

import app.AppContextHolder;

/** The layout direction of the app's screens. */
public final class RtlUtil {
    private RtlUtil() {
    }

    /**
     * True when the app's views are laid out right to left: the user's language is written that
     * way (Arabic, Hebrew, ...) and the app declares RTL support (else Android keeps it LTR).
     */
    public static boolean isLayoutRtl() {
        Context context = AppContextHolder.getContext();
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_SUPPORTS_RTL) != 0
                && context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }
}
