package netsetup;

import android.content.Context;

import java.io.File;

import net.NetManager;

import okhttp3.Cache;

/** The other network setup: NetManager keeps replies in an HTTP cache in the app's cache folder. */
public final class NetworkInitializer {
    private static final NetworkInitializer INSTANCE = new NetworkInitializer();
    private static final long CACHE_SIZE = 10L * 1024 * 1024;

    private NetworkInitializer() {
    }

    public static NetworkInitializer getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        NetManager.getInstance().setCache(new Cache(new File(context.getCacheDir(), "http"), CACHE_SIZE));
    }
}
