package launch;

import android.content.Context;

import app.AppContextHolder;
import registry.WallpaperRegistry;
import util.LockscreenSettings;

/**
 * Whether the lockscreen of this device shows the magazine's wallpapers: it hosts the magazine
 * and Google Play's own lockscreen service is not in charge. Only then can the wallpaper screen
 * preview to the lockscreen or offer to turn the lockscreen wallpapers on.
 */
public final class FeatureSupport {
    private FeatureSupport() {
    }

    public static boolean isSupported() {
        Context context = AppContextHolder.getContext();
        return WallpaperRegistry.isEnabled()
                && (context == null || !LockscreenSettings.isGooglePlayLserviceEnabled(context));
    }
}
