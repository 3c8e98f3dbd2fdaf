package wps.util;

/** Device kinds on which the magazine turns the lockscreen carousel on by itself. */
public final class SystemInfo {
    /** A device of the alternate product line (system property ro.mgz.lockscreen.alt). */
    public static boolean isAltDevice = SystemPropertyReader.getBoolean("ro.mgz.lockscreen.alt", false);

    private SystemInfo() {
    }

    /** The system lockscreen supports the carousel (system property ro.mgz.lockscreen.supported). */
    public static boolean isSupportedDevice() {
        return SystemPropertyReader.getBoolean("ro.mgz.lockscreen.supported", false);
    }
}
