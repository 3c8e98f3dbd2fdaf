package wps.util;

import android.graphics.Color;
import android.text.TextUtils;

/** Colours as the wallpapers carry them: "#AARRGGBB" text. */
public final class ColorUtil {
    private ColorUtil() {
    }

    public static String toHexColor(int color) {
        return String.format("#%08X", color);
    }

    /** The colour of the text, or 0 (transparent) when it is empty or not a colour. */
    public static int parseColor(String text) {
        if (TextUtils.isEmpty(text)) {
            return 0;
        }
        try {
            return Color.parseColor(text.trim());
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }
}
