package common;

import android.content.Context;

import util.DeviceInfo;

/** Whether the device has a network to send requests on. */
public final class NetworkUtil {
    private NetworkUtil() {
    }

    public static boolean isConnected(Context context) {
        return !DeviceInfo.NETWORK_NONE.equals(DeviceInfo.getNetworkType(context));
    }
}
