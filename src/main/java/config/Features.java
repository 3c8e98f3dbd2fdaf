package config;

/** Switches of the lockscreen plug-in. */
public final class Features {
    /** The ribbon (the tappable title over the wallpaper), where the build offers it. */
    public static boolean ribbonEnabled = FeatureConfig.ribbonSupported;
    /** The plug-in listens to screen, battery and setting changes. */
    public static boolean receiverEnabled = true;
    /** The path of the shown magazine wallpaper is kept for the app's scene. */
    public static boolean scenePathEnabled = true;

    private Features() {
    }
}
