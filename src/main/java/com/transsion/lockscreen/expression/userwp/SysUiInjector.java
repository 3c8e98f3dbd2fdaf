package com.transsion.lockscreen.expression.userwp;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import com.transsion.lockscreen.custom.LsHost;

import java.util.function.Consumer;

import lockscreen.magazine.MagazineManager;
import lockscreen.ribbon.PvTracker;
import receiver.ReceiverRegistrar;

/**
 * Hooks the host's lockscreen for changes of the system wallpaper (the user set one of their own),
 * for as long as the holder view stays in its window.
 */
public class SysUiInjector {
    /** What a static picture reports as the wallpaper's package. */
    private static final String IMAGE = "image";

    /** The view of the host's lockscreen that the plug-in lives in. */
    public static View findSysUiHolder(LsHost host) {
        return host;
    }

    /**
     * From now until holder leaves its window, each change of the system wallpaper is recorded and
     * passed on with the wallpaper's package (that of a live wallpaper, else "image").
     */
    public void injectTo(View holder, Consumer<String> onWallpaperChanged, PvTracker pvTracker, MagazineManager magazineMgr) {
        Context context = holder.getContext();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                WallpaperInfo info = WallpaperManager.getInstance(c).getWallpaperInfo();
                String pkg = info != null ? info.getPackageName() : IMAGE;
                pvTracker.recordWallpaperChange(magazineMgr.getDataLoader(), "change", pkg);
                onWallpaperChanged.accept(pkg);
            }
        };
        ReceiverRegistrar.register(context, receiver, new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED));
        holder.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                context.unregisterReceiver(receiver);
                v.removeOnAttachStateChangeListener(this);
            }
        });
    }
}
