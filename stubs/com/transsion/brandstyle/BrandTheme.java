package com.transsion.brandstyle;

import android.app.Activity;
import android.os.Build;

import java.util.Locale;

/**
 * Stand-in for the maker's theme library: picks the style of the phone's brand (the first for
 * HiOS phones and any other brand, the second for XOS, the third for itel) and sets it on the
 * activity; call it before super.onCreate.
 */
public final class BrandTheme {
    private BrandTheme() {
    }

    /** translucent: whether the screen draws under the status bar as well. */
    public static void apply(Activity activity, int hiosStyle, int xosStyle, int itelStyle, boolean translucent) {
        String brand = Build.BRAND == null ? "" : Build.BRAND.toLowerCase(Locale.ROOT);
        int style = brand.contains("infinix") ? xosStyle : brand.contains("itel") ? itelStyle : hiosStyle;
        activity.setTheme(style);
        if (translucent) {
            activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }
}
