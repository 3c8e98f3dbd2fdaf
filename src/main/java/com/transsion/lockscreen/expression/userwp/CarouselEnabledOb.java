package com.transsion.lockscreen.expression.userwp;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import lockscreen.magazine.MagazineManager;
import source.WpSourceProvider;

/**
 * Watches the app's shared store for the keys of the carousel and the ribbon switches (or the
 * keys given) and tells, on the main thread, which of them changed.
 */
public class CarouselEnabledOb {
    private static final String CAROUSEL_KEY = "mgz_lockscreen_carousel_enabled";
    private static final List<String> KEYS = Arrays.asList(CAROUSEL_KEY,
            "lockscreen_carousel_enabled_assist_listen", "lockscreen_ribbon_status", "lockscreen_ribbon_function_switch");
    private final Context context;
    private final List<String> keys;
    private final Consumer<String> onChanged;
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            String key = uri == null ? null : uri.getLastPathSegment();
            if (keys.contains(key)) {
                onChanged.accept(key);
            }
        }
    };

    public CarouselEnabledOb(MagazineManager magazineMgr, Consumer<String> onChanged) {
        this(magazineMgr, KEYS, onChanged);
    }

    public CarouselEnabledOb(MagazineManager magazineMgr, List<String> keys, Consumer<String> onChanged) {
        this.context = magazineMgr.getAppContext();
        this.keys = keys;
        this.onChanged = onChanged;
        context.getContentResolver().registerContentObserver(WpSourceProvider.CONTENT_URI, true, observer);
    }

    /** Handles the carousel key as if it had changed, so its current value is applied again. */
    public void changeSelf() {
        onChanged.accept(CAROUSEL_KEY);
    }

    public void release() {
        context.getContentResolver().unregisterContentObserver(observer);
    }
}
