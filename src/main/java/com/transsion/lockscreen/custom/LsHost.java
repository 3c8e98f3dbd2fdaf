package com.transsion.lockscreen.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import lockscreen.magazine.MagazineManager;
import lockscreen.wallpaper.WallpaperPreloader;
import wplist.WallpaperListHelper;
import wps.util.BitmapLoader;

/** The plug-in's view in the host's lockscreen: it shows the wallpaper over the whole screen. */
public class LsHost extends ImageView {
    /** Told when the view enters or leaves a window. */
    public interface AttachOrDetachListener {
        void onAttached();

        void onDetached();
    }

    private MagazineManager magazineMgr;
    private AttachOrDetachListener attachOrDetachListener;

    public LsHost(Context context) {
        this(context, null);
    }

    public LsHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }

    public void setMagazineMgr(MagazineManager magazineMgr) {
        this.magazineMgr = magazineMgr;
    }

    public void setAttachOrDetachListener(AttachOrDetachListener listener) {
        attachOrDetachListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (attachOrDetachListener != null) {
            attachOrDetachListener.onAttached();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (attachOrDetachListener != null) {
            attachOrDetachListener.onDetached();
        }
        super.onDetachedFromWindow();
    }

    /** The magazine's default wallpaper (the first built-in one), or null when none ships. */
    public String getDefaultPath() {
        return WallpaperListHelper.getDefaultPath();
    }

    /** Null when there is no default wallpaper or it cannot be decoded; decoded with the app's context. */
    public Bitmap decodeDefaultWp() {
        String path = getDefaultPath();
        if (path == null) {
            return null;
        }
        Context context = magazineMgr != null ? magazineMgr.getAppContext() : getContext();
        return BitmapLoader.decode(context, path, BitmapLoader.createOptions());
    }

    public void setWp(Bitmap bitmap) {
        setImageBitmap(bitmap);
    }

    public void setWp(WallpaperPreloader.PreloadedWallpaper wallpaper) {
        setImageBitmap(wallpaper.bitmap);
    }

    /** Drops the wallpaper and the listeners; the view stays in the host's layout. */
    public void destroy() {
        attachOrDetachListener = null;
        magazineMgr = null;
        setImageDrawable(null);
    }
}
