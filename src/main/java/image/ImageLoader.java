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
        return BitmapLoader.loadBitmap(AppContextHolder.getContext(), path, options);
    }

    /** The image if it is in memory, else null. */
    public Bitmap loadBitmap(String path) {
        return path == null ? null : memory.get(path);
    }

    /** From memory, else decoded no wider than about maxWidth (0: full size) and kept in memory. */
    public void load(String path, int maxWidth, LoadCallback callback) {
        Bitmap cached = loadBitmap(path);
        if (cached != null) {
            MAIN.post(() -> callback.onSuccess(cached));
            return;
        }
        ThreadPools.ioExecutor.execute(() -> {
            Bitmap bitmap = decode(path, maxWidth);
            if (bitmap != null) {
                memory.put(path, bitmap);
            }
            deliver(bitmap, callback);
        });
    }

    /** Always decoded afresh and not kept in memory. */
    public void loadDirect(String path, int maxWidth, LoadCallback callback) {
        ThreadPools.ioExecutor.execute(() -> deliver(decode(path, maxWidth), callback));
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

    private static Bitmap decode(String path, int maxWidth) {
        BitmapFactory.Options options = BitmapLoader.createOptions();
        if (maxWidth > 0 && !BitmapLoader.isUri(path)) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, bounds);
            int sample = 1;
            while (bounds.outWidth / (sample * 2) >= maxWidth) {
                sample *= 2;
            }
            options.inSampleSize = sample;
        }
        return BitmapLoader.loadBitmap(AppContextHolder.getContext(), path, options);
    }
}
