package wps.util;

import com.transsion.magazineservice.wallpaper.ThreadPools;

/** Runs work on the main (UI) thread. */
public final class UiThread {
    private UiThread() {
    }

    public static void post(Runnable runnable) {
        ThreadPools.mainHandler.post(runnable);
    }
}
