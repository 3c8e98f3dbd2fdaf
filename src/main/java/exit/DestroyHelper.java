package exit;

import android.content.Context;

import com.bumptech.glide.Glide;

import app.AppContextHolder;

/** What is left to free once the wallpaper screen is destroyed. */
public final class DestroyHelper {
    private DestroyHelper() {
    }

    /**
     * The screen's full-size wallpaper pictures sit in the image library's memory cache; nothing
     * shows them once the screen is gone, so the cache is emptied. Main thread only.
     */
    public static void cleanup() {
        Context context = AppContextHolder.getContext();
        if (context != null) {
            Glide.get(context).clearMemory();
        }
    }
}
