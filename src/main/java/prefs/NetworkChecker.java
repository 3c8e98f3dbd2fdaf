package prefs;

import android.content.Context;

import util.DeviceInfo;

/** Whether the device has a network now (the connectivity service's active network). */
public final class NetworkChecker {
    private NetworkChecker() {
    }

    public static boolean isConnected(Context context) {
        return !DeviceInfo.NETWORK_NONE.equals(DeviceInfo.getNetworkType(context));
    }
}
