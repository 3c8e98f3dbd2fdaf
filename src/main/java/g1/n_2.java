package g1;

import android.text.TextUtils;
import android.view.View;

import java.util.Locale;

/** The layout direction of the user's language. */
public final class n_2 {
    private n_2() {
    }

    /** True when the current language is written right to left (Arabic, Hebrew, ...). */
    public static boolean e() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }
}
