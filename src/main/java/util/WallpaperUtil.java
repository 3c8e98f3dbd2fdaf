package util;

import android.content.Context;

import config.Features;
import source.WpSourceFactory;

/** The app's record of the lockscreen's wallpaper. */
public final class WallpaperUtil {
    private WallpaperUtil() {
    }

    /**
     * After the user set a system wallpaper, the lockscreen shows it rather than a magazine one:
     * the shown magazine wallpaper's path that the app's scene reads is cleared.
     */
    public static void sync(Context context) {
        if (Features.scenePathEnabled) {
            WpSourceFactory.get(context).putString("LOCKSCREEN_SCENE_SHOWN_WP_PATH", "");
        }
    }
}
