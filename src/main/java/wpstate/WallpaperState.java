package wpstate;

import android.app.WallpaperManager;
import android.content.Context;

import app.AppContextHolder;

/**
 * The device's lockscreen wallpaper as the wallpaper screen needs it: whether the user has set a
 * lockscreen wallpaper of their own (the magazine's wallpapers then do not show there), and
 * whether this device lets the lockscreen wallpaper be changed at all.
 */
public final class WallpaperState {
    private static final WallpaperState INSTANCE = new WallpaperState();
    private volatile boolean set;

    private WallpaperState() {
    }

    public static WallpaperState getInstance() {
        return INSTANCE;
    }

    /** Reads the state again: true while a lockscreen wallpaper of the user's is set. */
    public boolean isSet(Context context) {
        WallpaperManager manager = WallpaperManager.getInstance(context);
        // a lockscreen that shows the home wallpaper has no id of its own (-1)
        set = manager != null && manager.getWallpaperId(WallpaperManager.FLAG_LOCK) > 0;
        return set;
    }

    public boolean isSupportChangeWp() {
        WallpaperManager manager = WallpaperManager.getInstance(AppContextHolder.getContext());
        return manager != null && manager.isWallpaperSupported() && manager.isSetWallpaperAllowed();
    }
}
