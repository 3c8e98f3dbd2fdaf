package util;

import android.content.Context;
import android.provider.Settings;

import source.WpSourceFactory;

/**
 * The settings that the app and the lockscreen share about the magazine: system settings, and the
 * app's shared store (source.WpSource).
 */
public final class LockscreenSettings {
    /** Settings.Global: 1 while the lockscreen lets the ribbon open its window. */
    public static final String OPEN_WINDOW_SETTING = "lockscreen_ribbon_open_window";
    private static final String GOOGLE_PLAY_LSERVICE = "google_play_lservice_enabled";
    /** Settings.Global: 1 while the lockscreen shows the magazine's wallpapers. */
    private static final String THIRD_WALLPAPER_SHOW = "third_wallpaper_show_enable";
    /** Shared store: the user has tapped the ribbon once. */
    private static final String FIRST_CLICK_DONE = "lockscreen_ribbon_first_click_done";

    private LockscreenSettings() {
    }

    /** Whether Google Play's own lockscreen service has the lockscreen instead of the magazine. */
    public static boolean isGooglePlayLserviceEnabled(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), GOOGLE_PLAY_LSERVICE, 0) == 1;
    }

    /** The state before the lockscreen shows any magazine wallpaper. */
    public static void initCarouselState(Context context) {
        setCarouselEnabled(context, false);
    }

    /** Whether the lockscreen now shows the magazine's wallpapers (a system setting). */
    public static void setCarouselEnabled(Context context, boolean enabled) {
        Settings.Global.putInt(context.getContentResolver(), THIRD_WALLPAPER_SHOW, enabled ? 1 : 0);
    }

    public static boolean isFirstClickDone(Context context) {
        return WpSourceFactory.get(context).getBoolean(FIRST_CLICK_DONE, false);
    }

    public static void markFirstClickDone(Context context) {
        WpSourceFactory.get(context).putBoolean(FIRST_CLICK_DONE, true);
    }
}
