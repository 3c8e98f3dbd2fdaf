package registry;

import android.content.Context;
import android.net.Uri;

/** Tells observers of the shared store (the lockscreen) that a wallpaper's state changed. */
public final class WpStateNotifier {
    private WpStateNotifier() {
    }

    public static void notifyChanged(Context context, String wpId) {
        Uri uri = Uri.parse("content://" + context.getPackageName() + ".wpsource/wp_state/" + Uri.encode(wpId));
        context.getContentResolver().notifyChange(uri, null);
    }
}
