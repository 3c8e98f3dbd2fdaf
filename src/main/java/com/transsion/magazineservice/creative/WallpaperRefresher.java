package com.transsion.magazineservice.creative;

import com.transsion.magazineservice.wallpaper.ThreadPools;

public abstract class WallpaperRefresher {

    private static void doRefresh(boolean offlineTimeout,
            String source) {
        OnlineSyncManager.getInstance().requestRibbonSwitch(offlineTimeout, source);
    }

    private static void refreshInBackground(boolean offlineTimeout, String source) {
        // The sync request runs on workExecutor, so callers never block on it.
        ThreadPools.workExecutor.execute(() -> doRefresh(offlineTimeout, source));
    }

    public static void refreshAll() {
        // A full refresh is marked as offline-timeout with an empty source. A per-source refresh
        // is the reverse.
        refreshInBackground(true, "");
    }

    public static void refreshSource(String source) {
        refreshInBackground(false, source);
    }

}
