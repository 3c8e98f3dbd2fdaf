package wps.util;

import android.content.Context;
import android.text.TextUtils;

import com.transsion.lockscreen.common.bean.MgzWallpaper;

/**
 * The description text of a wallpaper page. A built-in wallpaper may name one of the app's
 * string resources instead of carrying its text, so that it shows in the device's language; any
 * other text shows as it is, without surrounding blanks.
 */
public final class DescriptionFormatter {
    private DescriptionFormatter() {
    }

    /** "" for no description. */
    public static String format(Context context, int type, String description) {
        if (TextUtils.isEmpty(description)) {
            return "";
        }
        String text = description.trim();
        if (type == MgzWallpaper.TYPE_BUILTIN && text.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            int id = context.getResources().getIdentifier(text, "string", context.getPackageName());
            if (id != 0) {
                return context.getString(id);
            }
        }
        return text;
    }
}
