package cleanup;

import com.bumptech.glide.Glide;

import app.AppContextHolder;

/** Frees what the settings' screens leave behind once the settings close. */
public final class SettingsCleaner {
    private SettingsCleaner() {
    }

    /**
     * The about-us screenshots stay in Glide's memory cache after their screen closes; they are
     * dropped here. Main thread only (as Glide asks).
     */
    public static void release() {
        Glide.get(AppContextHolder.getContext()).clearMemory();
    }
}
