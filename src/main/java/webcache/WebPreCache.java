package webcache;

import android.content.Context;
import android.text.TextUtils;

import com.transsion.lockscreen.common.bean.MgzWallpaper;
import com.transsion.webviewlibrary.cache.PreloadData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Function;

import callback.RequestCallback;
import fileutil.FileUtil;
import log.Logger;
import net.NetManager;
import okhttp3.Call;
import okhttp3.Response;

/**
 * Fetches article pages ahead of time into the app's cache folder (cache/webcache/, one file per
 * key), so the article opens from the copy. Fetches run while the magazine screen is open
 * (init(Context) .. release(Context)); preload of a whole list only when every source supports it.
 */
public final class WebPreCache {
    private static final String TAG = "WebPreCache";
    private static volatile Context appContext;
    private static volatile Executor executor = Runnable::run;
    private static volatile boolean debug;
    private static volatile boolean supportAll;
    private static volatile boolean active;

    private WebPreCache() {
    }

    /** At app start: the context, the executor file work runs on, and whether to log. */
    public static void init(boolean isDebug, Context context, Executor workExecutor) {
        appContext = context.getApplicationContext();
        executor = workExecutor;
        debug = isDebug;
    }

    public static void setWebFacadeSupport(boolean isSupportAll) {
        supportAll = isSupportAll;
    }

    public static boolean isWebFacadeSupport() {
        return supportAll;
    }

    /** The magazine screen opened: fetches may run. */
    public static void init(Context context) {
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
        active = true;
    }

    /** The magazine screen closed: pending fetches are dropped. */
    public static void release(Context context) {
        active = false;
        NetManager.getInstance().cancelTag(WebPreCache.class);
    }

    /** url is fetched, key names the copy. */
    public static PreloadData createPreloadData(String url, String key) {
        return new PreloadData(url, key);
    }

    public static void preload(List<MgzWallpaper> wallpapers, Function<MgzWallpaper, PreloadData> toEntry) {
        if (!supportAll || wallpapers == null) {
            return;
        }
        for (MgzWallpaper wallpaper : wallpapers) {
            preCache(toEntry.apply(wallpaper));
        }
    }

    public static void preCache(PreloadData data) {
        if (!active || appContext == null || data == null || TextUtils.isEmpty(data.getUrl())) {
            return;
        }
        File file = fileFor(data.getKey() == null ? data.getUrl() : data.getKey());
        if (file.exists()) {
            return;
        }
        NetManager.get(data.getUrl()).tag(WebPreCache.class).enqueue(new RequestCallback() {
            @Override
            public void onSuccess(String body, Call call, Response response) {
                executor.execute(() -> write(file, body));
            }

            @Override
            public void onError(String message, Exception e) {
                if (debug) {
                    Logger.d(TAG, "preCache failed " + data + " " + message);
                }
            }
        });
    }

    /** The cached copy of the page stored under key. */
    public static File fileFor(String key) {
        return new File(new File(appContext.getCacheDir(), "webcache"), FileUtil.md5(key));
    }

    private static void write(File file, String body) {
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
            if (debug) {
                Logger.d(TAG, "cached " + file.getName());
            }
        } catch (IOException e) {
            Logger.e(TAG, "write " + file + " failed: " + e);
        }
    }
}
