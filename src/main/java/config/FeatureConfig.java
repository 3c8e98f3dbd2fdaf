package config;

/** Build switches of the app. */
public final class FeatureConfig {
    /** Whether this build offers the lockscreen ribbon (the tappable title) at all. */
    public static boolean ribbonSupported = true;

    private FeatureConfig() {
    }
}
