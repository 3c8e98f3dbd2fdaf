package com.transsion.lockscreen.expression.userwp;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import log.Logger;
import wps.util.BitmapLoader;

/** The system's own (user's) wallpaper, which the lockscreen shows while the carousel is off. */
public final class SysWpUtil {
    private static final String TAG = "SysWpUtil";

    private SysWpUtil() {
    }

    /**
     * The lockscreen's system wallpaper, else the home screen's, decoded no smaller than the
     * view's screen; else the picture at defaultPath; null when none can be read.
     */
    public static Bitmap getSysWp(Context viewContext, Context appContext, WallpaperManager wallpaperManager, String defaultPath) {
        Bitmap bitmap = readWallpaper(viewContext, wallpaperManager, WallpaperManager.FLAG_LOCK);
        if (bitmap == null) {
            bitmap = readWallpaper(viewContext, wallpaperManager, WallpaperManager.FLAG_SYSTEM);
        }
        if (bitmap == null && !TextUtils.isEmpty(defaultPath)) {
            bitmap = BitmapLoader.decode(appContext, defaultPath, BitmapLoader.createOptions());
        }
        return bitmap;
    }

    /** A picture (not a live wallpaper) is set for the lockscreen or the home screen. */
    public static boolean isSysWpAvailable(Context context, WallpaperManager wallpaperManager) {
        return wallpaperManager.isWallpaperSupported()
                && wallpaperManager.getWallpaperInfo() == null
                && (wallpaperManager.getWallpaperId(WallpaperManager.FLAG_LOCK) > 0
                || wallpaperManager.getWallpaperId(WallpaperManager.FLAG_SYSTEM) > 0);
    }

    /** Android 14 on: the lockscreen has a live wallpaper of its own. */
    public static boolean isLockScreenLivePaper(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                && WallpaperManager.getInstance(context).getWallpaperInfo(WallpaperManager.FLAG_LOCK) != null;
    }

    private static Bitmap readWallpaper(Context viewContext, WallpaperManager wallpaperManager, int which) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(wallpaperManager, which, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        DisplayMetrics metrics = viewContext.getResources().getDisplayMetrics();
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= metrics.widthPixels
                && options.outHeight / (sampleSize * 2) >= metrics.heightPixels) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return decode(wallpaperManager, which, options);
    }

    private static Bitmap decode(WallpaperManager wallpaperManager, int which, BitmapFactory.Options options) {
        try (ParcelFileDescriptor file = wallpaperManager.getWallpaperFile(which)) {
            return file == null ? null : BitmapFactory.decodeFileDescriptor(file.getFileDescriptor(), null, options);
        } catch (Exception | OutOfMemoryError e) {
            Logger.e(TAG, "read wallpaper " + which + " failed: " + e);
            return null;
        }
    }
}
