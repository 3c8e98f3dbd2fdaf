package com.transsion.magazineservice.creative;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Pair;

import com.transsion.lockscreen.wps.online.bean.OnlineWp;

import java.util.List;
import java.util.function.Consumer;

/**
 * The wallpaper cache: the sources' saved wallpapers on disk and in memory, their like/hide/pv
 * state, and the lists the magazine screen and the lockscreen show. One instance (getInstance).
 */
public interface CreativeMgr {

    static CreativeMgr getInstance() {
        return CreativeMgrImpl.instance;
    }

    /** Starts the online sync and its scheduler. */
    void initialize(Context context);

    void loadCachedWps();

    /** A source's newly fetched (and downloaded) wallpapers. */
    void onOnlineWpsChanged(List<OnlineWp> list, String requestSource);

    void updateLikeState(String source, String wpId, boolean like);

    void updateShowState(String source, String wpId, boolean show);

    void updatePv(String source, String wpId);

    /** Reads the saved wallpapers again and tells the listeners. */
    void reloadWps();

    /** Deletes the images that no saved list names any more. */
    void cleanUp();

    void addCallback(Callback cb);

    void releaseCallbacks();

    /** The wallpaper the lockscreen shows now, when known. */
    Bitmap getBitmap();

    /** (normal wallpapers, direct ones), after any pending load. */
    Pair<List<OnlineWp>, List<OnlineWp>> obtainDataSync();

    void obtainDataAsync(Consumer<Pair<List<OnlineWp>, List<OnlineWp>>> consumer);

    void sendWpsChangedBroadcasts();

    void sendUpdateBroadcast();

    interface Callback {
        void onCreativeUpdated();
    }
}
