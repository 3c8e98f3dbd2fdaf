/*
 * Decodes wallpaper bitmaps on a background executor and delivers results on the main executor.
 * Results are kept either in a FIFO of queue entries or in a single preview slot for
 * app-originated wallpapers. preloadWithCallback feeds the FIFO, optionally emptying both caches
 * first, while preloadAsync can only set the preview slot. takeNext serves the preview slot before
 * the oldest FIFO entry. Callbacks run only for successful decodes; failures are silent.
 */
package lockscreen.wallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.transsion.lockscreen.common.bean.MgzWallpaper;

import app.lockscreen.util.ThreadPoolUtil;

import log.Logger;

import wps.util.BitmapLoader;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class WallpaperPreloader {
    /**
     * getCache returns this list itself, so changes made through it affect the FIFO.
     */
    private final LinkedList cache;
    private PreloadedWallpaper previewCache;
    private final Context context;

    public WallpaperPreloader(Context context) {
        this.context = context;
        cache = new LinkedList();
    }

    /**
     * Entries with fromApp set replace the preview slot. Others are appended only while the FIFO
     * holds fewer than 2; beyond that they are dropped, but the callback still receives them.
     */
    private PreloadedWallpaper cacheEntry(PreloadedWallpaper preloadedWallpaper) {
        if (preloadedWallpaper.fromApp) {
            previewCache = preloadedWallpaper;
        } else if (canCacheMore()) {
            cache.addLast(preloadedWallpaper);
        }
        return preloadedWallpaper;
    }

    private static Bitmap decodeBitmap(Context context, String path, int inSampleSize) {
        long currentTime = SystemClock.elapsedRealtime();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 1 decodes at full resolution, and ARGB_8888 uses 4 bytes per pixel.
        options.inSampleSize = inSampleSize;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapLoader.decode(context, path, options);
        Logger.debug("PreLoader", "decode[" + (SystemClock.elapsedRealtime() - currentTime) + "ms][tid:" + Thread.currentThread().getId() + " " + Thread.currentThread().getName() + " of " + Thread.activeCount() + "] uri:" + path);
        return bitmap;
    }

    /**
     * Always builds entries with fromApp false, so results from preloadWithCallback go to the FIFO
     * path of cacheEntry.
     */
    private static PreloadedWallpaper loadWallpaper(MgzWallpaper wallpaper, Context context) {
        String path = wallpaper.wallpaperPath;
        Bitmap bitmap = decodeBitmap(context, path, Integer.parseInt("1"));
        if (bitmap != null) {
            return new PreloadedWallpaper(wallpaper, bitmap, false);
        }
        return null;
    }

    /**
     * A null result or an error never reaches the callback. clean empties both the slot and the
     * FIFO before the entry is stored; addToCache decides whether it is stored at all.
     */
    private void onPreloaded(boolean clean, boolean addToCache, PreloadCallback callback, PreloadedWallpaper result, Throwable throwable) {
        if (result != null && throwable == null) {
            // Clearing happens before storing, so a clean load leaves exactly this entry cached
            // when addToCache is set.
            if (clean) clearCache();
            if (addToCache) cacheEntry(result);
            callback.accept(result);
        }
    }
    /**
     * A decoded bitmap together with the wallpaper's bundle. wallpaperPath is taken from the
     * bundle, not from the wallpaper object.
     */
    public static class PreloadedWallpaper {
        public  Bundle bundle;
        public String wallpaperPath;
        public final Bitmap bitmap;
        public final boolean fromApp;
        public final boolean isSpecialType;
        public MgzWallpaper wallpaper;

        public PreloadedWallpaper(MgzWallpaper wallpaper, Bitmap bitmap, boolean fromApp) {
            this.bitmap = bitmap;
            this.fromApp = fromApp;
            // Type 2 (TYPE_BUILTIN) marks special wallpapers; WallpaperManager2 skips HTML preloading for them.
            this.isSpecialType = wallpaper.type == MgzWallpaper.TYPE_BUILTIN;
            this.wallpaper = wallpaper;
            setBundle(wallpaper.toBundle());
        }

        public boolean isValid() {
            // Also false once the bitmap has been recycled or the bundle has no path.
            return this.wallpaper != null && this.bundle != null && this.bitmap != null && !this.bitmap.isRecycled() && !TextUtils.isEmpty(this.wallpaperPath);
        }

        public void setBundle(Bundle bundle) {
            this.bundle = bundle;
            // Writes the flag into the bundle it is given, so the caller's bundle changes too.
            this.bundle.putBoolean("IS_FROM_APP", this.fromApp);
            this.wallpaperPath = bundle.getString("wallpaperPath");
        }

        @Override
        public String toString() {
            return "WallPaperInfo{info=" + this.bundle + ", wpBitmap=" + this.bitmap + "}";
        }
    }

    public interface PreloadCallback {
        void accept(Object preloadedObject);
    }

    /**
     * Like loadWallpaper, but keeps the fromApp flag so the result can target the preview slot.
     */
    private static PreloadedWallpaper createPreloaded(MgzWallpaper wallpaper, Context context, boolean fromApp) {
        String path = wallpaper.wallpaperPath;
        Bitmap bitmap = decodeBitmap(context, path, Integer.parseInt("1"));
        if (bitmap != null) {
            return new PreloadedWallpaper(wallpaper, bitmap, fromApp);
        }
        return null;
    }

    /**
     * Never touches the FIFO; fromApp only decides whether the preview slot is overwritten.
     */
    private void onPreviewPreloaded(boolean fromApp, PreloadCallback callback, PreloadedWallpaper preloadedWallpaper, Throwable throwable) {
        if (preloadedWallpaper != null && throwable == null) {
            if (fromApp) {
                previewCache = preloadedWallpaper;
            }
            callback.accept(preloadedWallpaper);
        }
    }

    public boolean canCacheMore() {
        // For example, with 1 cached entry this is true; with 2 it is false.
        return this.cache.size() < 2;
    }

    public void clearCache() {
        Logger.debug("PreLoader", "clearCache");
        this.previewCache = null;
        this.cache.clear();
    }

    public boolean preloadAsync(Context context, MgzWallpaper wallpaper, boolean fromApp, PreloadCallback callback) {
        if (context != null && wallpaper != null) {
            // Returning true means the decode was scheduled, not that it succeeded.
            CompletableFuture.supplyAsync(() -> createPreloaded(wallpaper, context, fromApp), ThreadPoolUtil.backgroundExecutor).whenCompleteAsync((result, error) -> this.onPreviewPreloaded(fromApp, callback, result, error), ThreadPoolUtil.mainExecutor);
            return true;
        }
        return false;
    }

    public boolean preloadWithCallback(Context context, MgzWallpaper wallpaper, boolean clean, boolean addToCache, PreloadCallback callback) {
        if (context != null && wallpaper != null) {
            CompletableFuture.supplyAsync(() -> loadWallpaper(wallpaper, context), ThreadPoolUtil.backgroundExecutor).whenCompleteAsync((r, t) -> this.onPreloaded(clean, addToCache, callback, r, t), ThreadPoolUtil.mainExecutor);
            return true;
        }
        return false;
    }

    public PreloadedWallpaper getPreviewCache() {
        return previewCache;
    }

    public List getCache() {
        return cache;
    }

    public PreloadedWallpaper takeNext() {
        if (this.previewCache != null) {
            PreloadedWallpaper previewPreloaded = this.previewCache;
            this.previewCache = null;
            Logger.debug("PreLoader", "loadFromMem preview cache:" + previewPreloaded);
            return previewPreloaded;
        }
        // pollFirst returns null when the FIFO is empty, so takeNext returns null when both caches
        // are empty.
        PreloadedWallpaper preloadedWpInfo = (PreloadedWallpaper) this.cache.pollFirst();
        Logger.debug("PreLoader", "loadFromMem lockscreen cache size:" + this.cache.size() + " info:" + preloadedWpInfo);
        return preloadedWpInfo;
    }

    public void clearPreview() {
        this.previewCache = null;
    }
}
