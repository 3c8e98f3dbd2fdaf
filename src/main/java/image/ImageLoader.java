package image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import com.transsion.magazineservice.wallpaper.ThreadPools;

import app.AppContextHolder;
import wps.util.BitmapLoader;

/**
 * Loads wallpaper images through BitmapLoader and keeps them in a memory cache between init() and
 * release() (the magazine screen's lifetime). Asynchronous loads answer on the main thread.
 */
public final class ImageLoader {

    public interface LoadCallback {
        void onSuccess(Object bitmap);

        void onFailure();
    }

    private static volatile ImageLoader instance;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final LruCache<String, Bitmap> memory;

    private ImageLoader() {
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        memory = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount() / 1024;
            }
        };
    }

    public static synchronized void init() {
        if (instance == null) {
            instance = new ImageLoader();
        }
    }

    public static synchronized void release() {
        if (instance != null) {
            instance.memory.evictAll();
            instance = null;
        }
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    public static ImageLoader getInstance() {
        init();
        return instance;
    }

    /**
     * Decodes at once on the calling thread, every sampleSize-th pixel (1 = full size); the
     * memory cache is neither read nor filled.
     */
    public static Bitmap load(String path, int sampleSize) {
        BitmapFactory.Options options = BitmapLoader.createOptions();
        options.inSampleSize = Math.max(1, sampleSize);
        return BitmapLoader.decode(AppContextHolder.getContext(), path, options);
    }

    /** The image if it is in memory, else null. */
    public Bitmap loadBitmap(String path) {
        return path == null ? null : memory.get(path);
    }

    /**
     * From memory, else decoded with every sampleSize-th pixel (1 = full size) and kept in memory;
     * each sample size has its own entry, and loadBitmap sees the full-size one.
     */
    public void load(String path, int sampleSize, LoadCallback callback) {
        String key = sampleSize > 1 ? path + "@" + sampleSize : path;
        Bitmap cached = loadBitmap(key);
        if (cached != null) {
            MAIN.post(() -> callback.onSuccess(cached));
            return;
        }
        ThreadPools.ioExecutor.execute(() -> {
            Bitmap bitmap = load(path, sampleSize);
            if (bitmap != null) {
                memory.put(key, bitmap);
            }
            deliver(bitmap, callback);
        });
    }

    /** Always decoded afresh (sampleSize as for load) and not kept in memory. */
    public void loadDirect(String path, int sampleSize, LoadCallback callback) {
        ThreadPools.ioExecutor.execute(() -> deliver(load(path, sampleSize), callback));
    }

    private static void deliver(Bitmap bitmap, LoadCallback callback) {
        MAIN.post(() -> {
            if (bitmap != null) {
                callback.onSuccess(bitmap);
            } else {
                callback.onFailure();
            }
        });
    }
}
