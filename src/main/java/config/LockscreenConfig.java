package config;

/** Build switches of the lockscreen side. */
public final class LockscreenConfig {
    /** Whether this build drives the lockscreen carousel. */
    public static boolean lockscreenEnabled = true;
    /** Whether the lockscreen reports the wallpaper it shows (LOCKSCREEN_SCENE_SHOWN_WP_PATH). */
    public static boolean scenePathEnabled = true;

    private LockscreenConfig() {
    }
}
