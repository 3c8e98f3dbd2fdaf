package com.transsion.magazineservice.creative;

import com.transsion.magazineservice.wallpaper.ThreadPools;

public abstract class RibbonSwitchRefresher {

    private static void doRefresh(boolean forceRequest,
            String etag) {
        OnlineSyncManager.getInstance().requestRibbonSwitch(forceRequest, etag);
    }

    private static void refreshInBackground(boolean forceRequest, String etag) {
        // The sync request runs on workExecutor, so callers never block on it.
        ThreadPools.workExecutor.execute(() -> doRefresh(forceRequest, etag));
    }

    public static void refreshAll() {
        // A full refresh is forced and has an empty etag. A refresh for an etag is the
        // reverse.
        refreshInBackground(true, "");
    }

    public static void refreshWithEtag(String etag) {
        refreshInBackground(false, etag);
    }

}
