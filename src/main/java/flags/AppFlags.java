package flags;

/** Build switches of the app's settings. */
public final class AppFlags {
    /**
     * A build for a system whose lockscreen does not take its wallpapers from the magazine even
     * where the registry says so: the settings then show the main switch to everyone and let the
     * other rows follow it, as on a device without the registry. Off on a normal phone.
     */
    public static boolean isCompatMode = false;

    private AppFlags() {
    }
}
