/*
 * Helpers for the system bars of the app's windows. They set the status bar colour and read the
 * status and navigation bar heights from the platform's dimen resources. They also test for a
 * large screen and show or hide the bars, through WindowInsetsController on Android R and later
 * and through the decor view's system UI flags before that. The methods share no state and can be
 * called in any order.
 */
package window;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

/** The system bars of the app's windows. */
public final class WindowUtils {
    private WindowUtils() {
    }

    public static void setStatusBarColor(Window window, int color) {
        window.setStatusBarColor(color);
    }

    public static int getStatusBarHeight(Context context) {
        return dimen(context, "status_bar_height");
    }

    public static int getNavigationBarHeight(Context context) {
        return dimen(context, "navigation_bar_height");
    }

    /** Tablets and unfolded foldables: the smallest width is 600 dp or more. */
    public static boolean isLargeScreen(Context context) {
        // Either test is enough: a smallest width of 600 dp or more, or a masked screen layout
        // size of LARGE or bigger (XLARGE also passes).
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600
                || (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** Shows or hides the status and navigation bars; hidden bars come back on a swipe. */
    public static void setSystemBarVisible(Activity activity, boolean visible) {
        Window window = activity.getWindow();
        // Before R, or when the window gives no controller, the bars are driven through the
        // deprecated flags below.
        WindowInsetsController controller = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? window.getInsetsController() : null;
        if (controller == null) {
            View decor = window.getDecorView();
            // Setting only LAYOUT_STABLE clears the hide flags, so the bars come back.
            decor.setSystemUiVisibility(visible ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    : View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
            return;
        }
        if (visible) {
            controller.show(WindowInsets.Type.systemBars());
        } else {
            // The swipe behaviour is set before hiding so that it holds for this hide.
            controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsets.Type.systemBars());
        }
    }

    private static int dimen(Context context, String name) {
        Resources res = context.getResources();
        // getIdentifier returns 0 when the platform has no such dimen, and the height is then
        // reported as 0.
        int id = res.getIdentifier(name, "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
