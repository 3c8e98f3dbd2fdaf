/*
 * Runs the lockscreen wallpaper rotation over three lists: local wallpapers, normal online
 * wallpapers, and a combined queue that pickWallpaper walks round-robin through currentIndex. init
 * creates the WallpaperPreloader and registers a broadcast receiver, a user-wallpaper registration
 * and a preview observer, then start builds the queue, decodes a first wallpaper and requests
 * online data. Online results are parsed, then posted to the main handler into onOnlineChanged,
 * which rebuilds the queue and realigns currentIndex. decodeNext keeps picking entries until the
 * preloader accepts one; each finished decode goes to the caller's consumer and triggers an HTML
 * preload report. release undoes init.
 */
package lockscreen.wallpaper;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.transsion.lockscreen.common.bean.MgzWallpaper;
import com.transsion.lockscreen.expression.userwp.CarouselEnabledOb;
import com.transsion.lockscreen.wps.builtin.bean.BuiltinWp;
import com.transsion.lockscreen.wps.online.bean.OnlineWp;
import com.transsion.lockscreen.wps.online.bean.OnlineWpsParser;
import com.transsion.magazineservice.service.PreviewService;

import log.Logger;

import receiver.ReceiverRegistrar;

import client.OnlineWpsClient;

import lockscreen.magazine.MagazineManager;
import lockscreen.magazine.UiFilter;

import wps.util.DelayedExecutor;
import wps.util.WpsFilterRearranger;

import registry.WallpaperRegistry;

import wplist.WallpaperListHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

/**
 *
 * a high-level wps manager.
 * it holds all wallpaper infos.
 *
 * each wp info aka preloaded object.
 * it contains a valid bitmap and corresponding bundle.
 *
 */
public class WallpaperManager2 {
    /**
     * Supplies the settings source, the online data client, the ribbon controller and the preview
     * on/off signals.
     */
    private final MagazineManager magazine;
    /**
     * Local wallpapers, refreshed in place by WallpaperListHelper.refresh; also the refill when
     * hiding empties the queue.
     */
    private final List wallpapers;
    /**
     * Holds only the normal-type online wallpapers from the last onOnlineChanged; findBgById
     * searches this list.
     */
    private final List onlineWallpapers;
    /**
     * Rotation order. refreshLists rebuilds it as online entries followed by local ones, and
     * onOnlineChanged replaces it with the combined list.
     */
    private final List queue;
    private WallpaperPreloader preloader;
    private final android.content.BroadcastReceiver receiver = new WallpaperChangeReceiver();
    /**
     * Unlock and hide broadcasts and parsed online results are posted to the main looper, so they
     * edit the queue there.
     */
    private final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
    private final DelayedExecutor executor;
    /**
     * The one delayed path check still pending. Each pick cancels it if it is still queued, so
     * only the most recently picked path gets checked.
     */
    private Runnable pendingRunnable;
    /**
     * Elapsed realtime of the last unlock-triggered online reload, used to allow at most one such
     * reload per 60 s.
     */
    private long lastReceiveTime = 0L;
    /**
     * Queue position of the last pick. pickWallpaper increments it before reading, so -1 makes the
     * next pick land on 0.
     */
    private int currentIndex = 0;
    private Context context;
    private WallpaperRegistry.Registration registration;
    /**
     * Kept in a field so release can drop it along with the registration.
     */
    private Consumer userCallback;
    private CarouselEnabledOb previewObserver;

    public WallpaperManager2(MagazineManager magazine) {
        wallpapers = new java.util.ArrayList();
        onlineWallpapers = new java.util.ArrayList();
        queue = new java.util.ArrayList();
        executor = new wps.util.DelayedExecutor(com.transsion.magazineservice.wallpaper.ThreadPools.getExecutor());
        this.magazine = magazine;
    }

    private void onPreviewDone(WallpaperPreloader.PreloadedWallpaper wallpaper) {
        magazine.sendPreviewOff();
    }

    /**
     * Rebuilds the lists, then decodes with clean=true so both preloader caches are emptied before
     * the new entry is stored. Preview is switched off once that decode completes.
     */
    private void onUserStep(Boolean change) {
        Logger.info("WpMgr", "user step complete. refresh:" + change);
        refreshLists(change);
        loadWithCache(true, (Consumer<WallpaperPreloader.PreloadedWallpaper>) (wallpaper) -> {
            onPreviewDone(wallpaper);
        });
    }

    /**
     * The app's wallpaper screen previews a wallpaper (PreviewService): it goes to the preview slot
     * and is shown; when the screen clears it, the lockscreen goes on with its own queue.
     */
    private void onPreviewChanged(String key) {
        // An empty preview path means the preview was cleared, so preview is switched off and
        // nothing is decoded.
        String path = magazine.getWallpaperSource().getString(PreviewService.KEY_PREVIEW_PATH, "");
        if (TextUtils.isEmpty(path)) {
            magazine.sendPreviewOff();
            return;
        }
        String id = magazine.getWallpaperSource().getString(PreviewService.KEY_PREVIEW_ID, "");
        OnlineWp preview = new OnlineWp();
        preview.magazine_id = id;
        preview.wallpaperPath = path;
        // A queue entry with the same id is preferred, keeping its full metadata; otherwise a bare
        // OnlineWp carrying only id and path is decoded.
        MgzWallpaper wallpaper = (MgzWallpaper) queue.stream()
                .filter(wp -> id.equals(((MgzWallpaper) wp).getId())).findFirst().orElse(preview);
        if (preloader != null) {
            // fromApp=true sends the result to the preloader's preview slot rather than its FIFO.
            preloader.preloadAsync(context, wallpaper, true, (result) -> magazine.sendPreviewOn());
        }
    }

    private void onInitWpShown(WallpaperPreloader.PreloadedWallpaper wallpaper) {
        Logger.info("WpMgr", "initWpToShow complete:" + wallpaper.wallpaper.getId());
        magazine.sendPreviewOff();
    }

    private static void partitionOnline(ArrayList normal, ArrayList special, OnlineWp wp) {
        // A null entry fails the check and lands in the special list.
        if (wp != null && wp.isNormalType()) {
            normal.add(wp);
        } else {
            special.add(wp);
        }
    }

    private static void collectNonBuiltIn(ArrayList list, WallpaperPreloader.PreloadedWallpaper wallpaper) {
        // Built-in wallpapers are never counted as shown when the index is realigned.
        if (wallpaper.wallpaper.isBuiltInWp()) return;
        list.add(wallpaper.wallpaper);
    }

    /**
     * Handles the three actions registered in init: online data changed, user unlocked, wallpaper
     * hidden.
     */
    private class WallpaperChangeReceiver extends android.content.BroadcastReceiver {

        private void refreshPv() {
            // Every queue entry's temporary view count is reset on unlock, including those picked
            // since the last unlock.
            queue.forEach((item) -> {
                ((MgzWallpaper) item).setTempPv(0);
            });
            long now = SystemClock.elapsedRealtime();
            // For example, with the last reload at 30000 ms, an unlock at 100000 ms (70000 later)
            // reloads, while one at 120000 ms (20000 after that) does not.
            if (now - lastReceiveTime > 60000) {
                lastReceiveTime = now;
                Logger.debug("WpMgr", "LockDspWpChangedBroadcastReceiver on Receive unlock load data");
                loadOnlineWps();
            }
        }

        private void removeHidden(String wpId) {
            // Removes every entry with that id. currentIndex is left as it is; nextIndex wraps it
            // to 0 if it now reaches past the end.
            queue.removeIf((item) -> {
                String id = ((MgzWallpaper)item).getId();
                return TextUtils.equals(wpId, id);
            });

            if (queue.isEmpty()) {
                // Refilling with local wallpapers keeps pickWallpaper from returning null after
                // the last entry is hidden.
                queue.addAll(wallpapers);
            }
        }

        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            Logger.debug("WpMgr", "LockDspWpChangedBroadcastReceiver on Receive");
            String hiddenWpId;
            if ("com.transsion.magazineservice.online.lockscreen.wps.changed".equals(intent.getAction())) {
                // Runs directly, because loadOnlineWps only starts a fetch and posts its own queue
                // update.
                loadOnlineWps();
            } else if ("android.intent.action.USER_PRESENT".equals(intent.getAction())) {
                handler.post(() -> {
                    refreshPv();
                });
            } else if ("com.transsion.magazineservice.wps.hide.changed".equals(intent.getAction())) {
                hiddenWpId = intent.getStringExtra("WP_ID");
                Logger.debug("WpMgr", "LockDspWpChangedBroadcastReceiver on Receive hide wp:" + hiddenWpId);
                // A hide broadcast without an id is ignored.
                if (!TextUtils.isEmpty(hiddenWpId)) {
                    handler.post(() -> removeHidden(hiddenWpId));
                }
            }
        }
    }

    private void loadBuiltinColor(MgzWallpaper wallpaper) {
        String id = wallpaper.getId();
        ((BuiltinWp) wallpaper).bgRgb = magazine.getWallpaperSource().getString("builtin_wp_color_" + id);
        if (!TextUtils.isEmpty(((BuiltinWp) wallpaper).bgRgb)) {
            // A stored color marks the palette as version 1.
            wallpaper.paletteVersion = 1;
        }
    }

    private void refreshLists(boolean userRefresh) {
        // Local entries are refreshed before colors are scheduled, so loads target the new
        // objects. currentIndex is not reset here.
        WallpaperListHelper.refresh(wallpapers, userRefresh);
        scheduleMissingColors();
        queue.clear();
        queue.addAll(onlineWallpapers);
        queue.addAll(wallpapers);
    }

    private void preloadHtml(WallpaperPreloader.PreloadedWallpaper wallpaper) {
        String url, source, report, firebaseId, originalUrl;
        // Special-type entries and entries without a bundle never produce an HTML preload report.
        if (wallpaper.isSpecialType) return;
        if (wallpaper.bundle == null) return;

        url = wallpaper.bundle.getString("magazine_url");
        source = wallpaper.bundle.getString("source");
        report = wallpaper.bundle.getString("sourceReport");
        firebaseId = wallpaper.bundle.getString(OnlineWp.key_firebaseId);
        originalUrl = wallpaper.bundle.getString("magazine_url_original");
        Logger.detail("WpMgr", "preload html:" + url);
        // The five values are forwarded under meta keys only when a link is present.
        if (!TextUtils.isEmpty(url)) {
            android.os.Bundle bundle = new android.os.Bundle();
            bundle.putString("meta_key_html_link", url);
            bundle.putString("meta_key_html_source", source);
            bundle.putString("meta_key_html_source_report", report);
            bundle.putString("meta_key_html_firebase_id", firebaseId);
            bundle.putString("meta_key_html_original_url", originalUrl);
            magazine.getRibbonController().report("id_preload_html", bundle);
        }
    }

    private void scheduleColorLoad(MgzWallpaper wp) {
        executor.execute(() -> loadBuiltinColor(wp));
    }

    private void scheduleMissingColors() {
        Iterator iter = wallpapers.iterator();
        while (iter.hasNext()) {
            MgzWallpaper wallpaper = (MgzWallpaper) iter.next();
            if (wallpaper instanceof BuiltinWp) {
                BuiltinWp builtinWp = (BuiltinWp) wallpaper;
                // An empty color is scheduled again on every refresh or pick until a stored value
                // is found.
                if (TextUtils.isEmpty(builtinWp.bgRgb)) {
                    scheduleColorLoad(wallpaper);
                }
            }
        }
    }

    private void decodeNext(boolean clean, boolean addToCache, Consumer consumer) {
        Logger.info("WpMgr", "checkWpToDecode clear:" + clean + " addToMem:" + addToCache);
        // The loop runs at most queue.size() times, one full round, because each pickWallpaper
        // call advances the index. Skipped entries still had their view count set and a path check
        // scheduled by pickWallpaper.
        for (int index = 0; index < queue.size(); ++index) {
            MgzWallpaper wallpaper = pickWallpaper();
            if (wallpaper instanceof OnlineWp) {
                if (wallpaper.tempRemove) {
                    Logger.info("WpMgr", "checkWpToDecode remove:" + wallpaper.getId());
                    continue;
                }
                OnlineWp online = (OnlineWp) wallpaper;
                // Online entries outside their lockscreen show window are skipped.
                if (!WpsFilterRearranger.isInTimeRange(online.getLockscreenStartShow(), online.getLockscreenEndShow())) {
                    Logger.info("WpMgr", "checkWpToDecode out of date:" + wallpaper.getId());
                    continue;
                }
            }
            // The loop stops once the preloader accepts the request, meaning context and wallpaper
            // were non-null. A later decode failure is not retried with another entry.
            if (preloader.preloadWithCallback(context, wallpaper, clean, addToCache, (res) -> onDecodeComplete(consumer, (WallpaperPreloader.PreloadedWallpaper) res))) {
                break;
            }
        }
    }

    private int nextIndex(boolean reset) {
        if (reset) {
            currentIndex = 0;
        } else {
            currentIndex++;
            if (currentIndex < 0) {
                currentIndex = 0;
            }
            int size = queue.size();
            // For example, with a queue of 3 and currentIndex 2, the increment gives 3, which
            // wraps to 0.
            if (currentIndex >= size) {
                currentIndex = 0;
            }
        }
        return currentIndex;
    }

    private MgzWallpaper pickWallpaper() {
        if (!queue.isEmpty()) {
            int currentIndex = nextIndex(false);
            MgzWallpaper wp = (MgzWallpaper) queue.get(currentIndex);
            String wallpaperPath = wp.wallpaperPath;
            if (pendingRunnable != null && executor.isQueued(pendingRunnable)) {
                executor.cancel(pendingRunnable);
            }

            // The path is checked 300 ms after the pick, on the executor.
            pendingRunnable = () -> onPathChecked(wallpaperPath);
            executor.executeDelayed(300L, pendingRunnable);
            wp.setTempPv(1);
            if (wp instanceof BuiltinWp) {
                BuiltinWp builtinWp = (BuiltinWp) wp;
                if (TextUtils.isEmpty(builtinWp.bgRgb)) {
                    scheduleColorLoad(wp);
                }
            }
            Logger.detail("WpMgr", "getWp hit index:" + currentIndex + " wp:" + wp.getId() + " path:" + wp.wallpaperPath);
            return wp;
        }
        return null;
    }

    private boolean isPathReady(String path) {
        // Reports ready after release (null context), when checks are disabled, or when the path
        // needs no check. Otherwise it is ready only if the file exists.
        return this.context == null || wps.util.BitmapLoader.skipChecks() || !wps.util.BitmapLoader.needsCheck(path) || wps.util.BitmapLoader.exists(this.context, path);
    }

    private void showInitialWallpaper() {
        if (preloader == null) return;
        MgzWallpaper wallpaper = pickWallpaper();
        if (wallpaper == null) return;

        wallpaper.setTempPv(1);
        Logger.info("WpMgr", "initWpToShow:" + wallpaper.getId());
        // clean and addToCache are both true, so this decode becomes the only cached entry.
        preloader.preloadWithCallback(context, wallpaper, true, true, (result) -> onInitWpShown((WallpaperPreloader.PreloadedWallpaper) result));
    }

    private boolean isReloadAllowed() {
        return true;
    }

    private void onDecodeComplete(Consumer consumer, WallpaperPreloader.PreloadedWallpaper preloaded) {
        Logger.info("WpMgr", "checkWpToDecode complete:" + preloaded.wallpaper.getId());
        // A null consumer is allowed; the HTML report is sent either way.
        if (consumer != null) {
            consumer.accept(preloaded);
        }
        preloadHtml(preloaded);
    }

    private void onPathChecked(String path) {
        if (!isPathReady(path)) {
            // A picked file missing from storage triggers a refetch of online data.
            loadOnlineWps();
        }
    }

    /**
     *
     * load online wps: all non-local wps 
     */
    public void loadOnlineWps() {
        Logger.debug("WpMgr", "loadOnlineWpsInfo");
        OnlineWpsClient dataClient = magazine.getDataCache();
        // Without a data client nothing is fetched, and the queue keeps its current contents.
        if (dataClient == null) {
            Logger.debug("WpMgr", "loadOnlineWpsInfo:dataClient == null return");
            return;
        }
        // The client is reset before every load.
        dataClient.reset();
        dataClient.loadData(new OnlineWpsClient.OnlineWpsCallback() {

            private static void resetTempPv(OnlineWp wp) {
                wp.setTempPv(0);
            }

            private void notifyOnlineChanged(boolean refresh, List parsed) {
                onOnlineChanged(refresh, parsed);
            }

            private void parseOnlineWps(OnlineWpsClient client, String json) {
                // Ends the read begun in onSuccess before parsing.
                client.stop();
                List wps = OnlineWpsParser.parseOnlineWps(json);
                wps.forEach((Consumer<OnlineWp>) (wp) -> resetTempPv(wp));
                // isReloadAllowed returns true, so onOnlineChanged only adds local wallpapers when
                // there are no normal online ones.
                boolean userRefresh = isReloadAllowed();
                handler.post(() -> notifyOnlineChanged(userRefresh, wps));
            }

            @Override
            public void onFailure() {
            }

            @Override
            public void onSuccess() {
                // The client's cache is cleared before the new data is read.
                dataClient.clearCache();
                dataClient.read((json) -> {
                    parseOnlineWps(dataClient, json);
                });
            }
        });
    }

    public void loadWithCache(boolean clean, Consumer consumer) {
        if (preloader == null) return;
        boolean canMore = preloader.canCacheMore();
        Logger.info("WpMgr", "loadWpWithCache clear:" + clean + " canLoadToCache:" + canMore);
        // Without clean, a decode only starts while the preloader's FIFO holds fewer than 2
        // entries.
        if (clean || canMore) {
            decodeNext(clean, true, consumer);
        }
    }

    /**
     * Splits the new online wps into normal and direct ones, combines them with the
     * local wps and keeps the index of the last shown cached wp.
     */
    public void onOnlineChanged(boolean userRefresh, List newOnline) {
        if (preloader == null) return;
        List combined = new java.util.ArrayList();
        ArrayList filteredNormal = new java.util.ArrayList();
        ArrayList filteredSpecial = new java.util.ArrayList();
        // A snapshot of the local wallpapers taken before any list is changed.
        java.util.ArrayList wpCopy = new java.util.ArrayList(wallpapers);
        newOnline.forEach((wp) -> partitionOnline(filteredNormal, filteredSpecial, (OnlineWp) wp));
        onlineWallpapers.clear();
        onlineWallpapers.addAll(filteredNormal);

        if (Logger.isEnabled()) {
            Logger.dump("WpMgr", "LOCKSCREEN UI# onlineChanged", "normalWps:" + filteredNormal.size() + OnlineWp.printIds(filteredNormal),
                    "directWps:" + filteredSpecial.size() + OnlineWp.printIds(filteredSpecial), "localWps:" + wpCopy.size() + OnlineWp.printIds(wpCopy));
        }

        ArrayList deduped = new java.util.ArrayList();

        if (!filteredNormal.isEmpty()) {
            deduped.addAll(filteredNormal);
            Logger.debug("WpMgr", "obtainData add normal wps:" + filteredNormal.size());
        }

        // Direct wallpapers are kept only when there are at least 2 normal ones. For example, 1
        // normal and 3 direct with userRefresh true leaves just the normal one. With 0 normal, the
        // direct list is cleared and the local list is used instead.
        if (filteredNormal.isEmpty() || filteredNormal.size() < 2) {
            filteredSpecial.clear();
            Logger.debug("WpMgr", "obtainData clear direct wps, normal wps size < 2");
        }

        if (!userRefresh) {
            deduped.addAll(wpCopy);
            Logger.debug("WpMgr", "obtainData add local:" + wpCopy.size());
        }

        if (deduped.isEmpty()) {
            deduped.addAll(wpCopy);
            Logger.debug("WpMgr", "obtainData add local:" + wpCopy.size());
        }

        ArrayList shownList = new java.util.ArrayList();
        preloader.getCache().forEach((item) -> collectNonBuiltIn(shownList, (WallpaperPreloader.PreloadedWallpaper)item));

        // combined starts empty and becomes the new queue after UiFilter.changeUiCache has worked
        // on it, given a copy of the old queue, the chosen wallpapers, the direct ones and the
        // shown list.
        UiFilter.changeUiCache("LOCKSCREEN UI# ",
                combined, new java.util.ArrayList(queue), deduped, filteredSpecial, shownList, true);

        if (shownList.isEmpty()) {
            currentIndex = -1;
        } else {
            // The index of the newest cached non-built-in wallpaper. If it is not in combined,
            // indexOf gives -1, so the next pick starts at 0.
            currentIndex = combined.indexOf(shownList.get(shownList.size() - 1));
        }

        if (Logger.isEnabled()) {
            Logger.dump("WpMgr", "LOCKSCREEN UI# onlineChanged", "combined:" + OnlineWp.printIds(combined),
                    "new index:" + currentIndex, "old shown:" + OnlineWp.printIds(shownList));
        }
        queue.clear();
        queue.addAll(combined);
    }

    /**
     * Always returns true, and can be called repeatedly. Methods that check for the preloader do
     * nothing after this until init runs again.
     */
    public boolean release() {
        Logger.debug("WpMgr", "release");
        // Without init (or after a release) there is nothing to unregister.
        if (context != null) {
            context.unregisterReceiver(receiver);
            WallpaperRegistry.unregister(context, registration);
            context = null;
        }
        userCallback = null;
        if (previewObserver != null) {
            previewObserver.release();
            previewObserver = null;
        }
        if (preloader != null) {
            preloader.clearCache();
            preloader = null;
        }
        return true;
    }

    public String findBgById(String wpId) {
        Logger.debug("WpMgr", "findBgById:" + wpId);
        Iterator iter = onlineWallpapers.iterator();
        while (iter.hasNext()) {
            MgzWallpaper wallpaper = (MgzWallpaper) iter.next();
            // Only normal online wallpapers with palette version 1 match; otherwise null is
            // returned.
            if (wallpaper.getId().equals(wpId) && (wallpaper.paletteVersion == 1) && (wallpaper instanceof OnlineWp)) {
                Logger.debug("WpMgr", "findBgById ok:" + wpId);
                OnlineWp online = (OnlineWp) wallpaper;
                return online.bgRgb;
            }
        }
        return null;
    }

    public WallpaperPreloader getPreloader() {
        return preloader;
    }

    public boolean init(Context ctx) {
        Logger.info("WpMgr", "init");
        // The preloader and context are set before start, because start picks and decodes right
        // away.
        preloader = new WallpaperPreloader(ctx);
        context = ctx;

        android.content.IntentFilter filter = new android.content.IntentFilter();
        filter.addAction("com.transsion.magazineservice.online.lockscreen.wps.changed");
        filter.addAction("com.transsion.magazineservice.wps.hide.changed");
        filter.addAction("android.intent.action.USER_PRESENT");
        ReceiverRegistrar.register(ctx, receiver, filter);

        userCallback = (param) -> onUserStep((Boolean)param);
        registration = WallpaperRegistry.register(ctx, userCallback);
        // The observer is given the preview path key and onPreviewChanged as its handler.
        previewObserver = new CarouselEnabledOb(magazine, java.util.Collections.singletonList(PreviewService.KEY_PREVIEW_PATH), this::onPreviewChanged);
        start();
        return true;
    }

    public void start() {
        // On the first start the online list is still empty, so the initial wallpaper comes from
        // the local ones.
        refreshLists(false);
        showInitialWallpaper();
        loadOnlineWps();
    }
}
