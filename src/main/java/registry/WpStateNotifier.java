package registry;

import android.content.Context;
import android.content.Intent;

import broadcast.BroadcastSender;

/** Tells the lockscreen (WallpaperManager2) that the user hid a wallpaper, by its id. */
public final class WpStateNotifier {
    private WpStateNotifier() {
    }

    public static void notifyChanged(Context context, String wpId) {
        BroadcastSender.getInstance().send(new Intent("com.transsion.magazineservice.wps.hide.changed").putExtra("WP_ID", wpId));
    }
}
