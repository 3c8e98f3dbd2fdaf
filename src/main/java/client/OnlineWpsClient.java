package client;

import android.content.ContentProviderClient;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.function.Consumer;

import log.Logger;
import source.WpSourceProvider;

/**
 * The lockscreen plug-in's reader of what the app holds: the online wallpapers and the widgets,
 * asked of the app's WpSourceProvider on the host's background thread. A read goes
 * reset, loadData (connects), clearCache, then fetchWidgets or read, then stop (disconnects).
 */
public class OnlineWpsClient {
    private static final String TAG = "OnlineWpsClient";
    private final Context context;
    private final Handler handler;
    private ContentProviderClient provider;
    private String widgets;
    private String wallpapers;

    public interface OnlineWpsCallback {
        void onSuccess();

        void onFailure();
    }

    public interface DataCallback {
        void onResult(String json);
    }

    public OnlineWpsClient(Context context, HandlerThread thread) {
        this.context = context;
        this.handler = new Handler(thread.getLooper());
    }

    /** Drops a connection left over from an earlier read. */
    public synchronized void reset() {
        stop();
        clearCache();
    }

    public void loadData(OnlineWpsCallback callback) {
        handler.post(() -> {
            ContentProviderClient client;
            try {
                client = context.getContentResolver().acquireUnstableContentProviderClient(WpSourceProvider.AUTHORITY);
            } catch (RuntimeException e) {
                client = null;
            }
            if (client == null) {
                Logger.e(TAG, "app data unavailable");
                callback.onFailure();
                return;
            }
            synchronized (this) {
                provider = client;
            }
            callback.onSuccess();
        });
    }

    /** Forgets what earlier reads returned, so the next read asks the app again. */
    public synchronized void clearCache() {
        widgets = null;
        wallpapers = null;
    }

    public void fetchWidgets(DataCallback callback) {
        handler.post(() -> {
            if (widgets == null) {
                widgets = ask(WpSourceProvider.METHOD_WIDGETS);
            }
            callback.onResult(widgets);
        });
    }

    public void read(Consumer<String> consumer) {
        handler.post(() -> {
            if (wallpapers == null) {
                wallpapers = ask(WpSourceProvider.METHOD_WALLPAPERS);
            }
            consumer.accept(wallpapers);
        });
    }

    public synchronized void stop() {
        if (provider != null) {
            provider.close();
            provider = null;
        }
    }

    /**
     * Through the connection of loadData; without one (another reader of this shared client
     * stopped it), through a call of its own.
     */
    private synchronized String ask(String method) {
        try {
            Bundle result = provider != null ? provider.call(method, null, null)
                    : context.getContentResolver().call(WpSourceProvider.CONTENT_URI, method, null, null);
            return result == null ? null : result.getString(WpSourceProvider.KEY_VALUE);
        } catch (Exception e) {
            Logger.e(TAG, method + " failed: " + e);
            return null;
        }
    }
}
