package util;

/** Build switches of the app and its lockscreen plug-in, set as on a normal phone. */
public final class FeatureFlags {
    /** The magazine's entry animation on the wallpaper screen. */
    public static boolean enabled = true;
    /** The lockscreen's layout with its own ribbon place (it is told of the wallpaper's kind). */
    public static boolean locationLayout = false;
    /** A device fast enough to show a preloaded wallpaper without the short wait. */
    public static boolean lowDelayDevice = false;
    /** A user's own wallpaper may replace the magazine's even when the app has not allowed it. */
    public static boolean alwaysSupportUserWp = false;
    /** The lockscreen shows battery tips (charging, low battery) at its bottom. */
    public static boolean batteryTipsSupported = true;
    public static boolean batteryTipsEnabled = true;
    /** A fingerprint sensor under the screen, whose icon sits near the ribbon. */
    public static boolean screenFingerSupported = false;
    /** Extra room below the ribbon, always or with gesture navigation. */
    public static boolean padBottomOnRibbon = false;
    public static boolean padBottomOnGesture = false;

    private FeatureFlags() {
    }
}
