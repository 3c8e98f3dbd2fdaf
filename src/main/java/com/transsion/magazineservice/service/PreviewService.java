package com.transsion.magazineservice.service;

import android.content.Context;

import com.transsion.lockscreen.common.bean.MgzWallpaper;

import source.WpSource;
import source.WpSourceFactory;

/**
 * Lets the lockscreen show the wallpaper that the wallpaper screen shows, while that screen is
 * attached. It writes to the key/value store that the lockscreen plug-in shares with the app
 * (source.WpSource, whose listeners hear every change): the plug-in turns its preview on when
 * KEY_PREVIEW_PATH names a picture and off when it is cleared.
 * <ul>
 * <li>KEY_PREVIEW_ATTACHED (boolean): a wallpaper screen is attached;</li>
 * <li>KEY_PREVIEW_ID (String): the id of the wallpaper to preview, "" for none;</li>
 * <li>KEY_PREVIEW_PATH (String): its picture (MgzWallpaper.wallpaperPath), "" for none.</li>
 * </ul>
 */
public final class PreviewService {
    public static final String KEY_PREVIEW_ATTACHED = "mgz_app_preview_attached";
    public static final String KEY_PREVIEW_ID = "mgz_app_preview_wp_id";
    public static final String KEY_PREVIEW_PATH = "mgz_app_preview_wp_path";

    private static boolean attached;

    private PreviewService() {
    }

    /** A wallpaper screen is in front: its previews count from now on. */
    public static synchronized void attach(Context context) {
        if (!attached) {
            attached = true;
            WpSourceFactory.get(context).putBoolean(KEY_PREVIEW_ATTACHED, true);
        }
    }

    /** The wallpaper screen is gone: the lockscreen goes back to its own wallpapers. */
    public static synchronized void detach(Context context) {
        attached = false;
        WpSource source = WpSourceFactory.get(context);
        source.putBoolean(KEY_PREVIEW_ATTACHED, false);
        source.putString(KEY_PREVIEW_ID, "");
        source.putString(KEY_PREVIEW_PATH, "");
    }

    /**
     * Shows the wallpaper on the lockscreen; nothing happens while no screen is attached, when
     * the device does not support it, or for a wallpaper without a picture.
     */
    public static synchronized void preview(Context context, MgzWallpaper wallpaper, boolean supported) {
        if (!attached || !supported || wallpaper == null || wallpaper.wallpaperPath == null
                || wallpaper.wallpaperPath.isEmpty()) {
            return;
        }
        WpSource source = WpSourceFactory.get(context);
        source.putString(KEY_PREVIEW_ID, wallpaper.getId() == null ? "" : wallpaper.getId());
        source.putString(KEY_PREVIEW_PATH, wallpaper.wallpaperPath);
    }
}
