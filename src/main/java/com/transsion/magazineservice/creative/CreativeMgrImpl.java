/*
 * Keeps the lockscreen wallpaper lists that the magazine UI reads, filled from per-source files on
 * disk and from incoming online lists, and announces changes through broadcasts and weakly held
 * callbacks. A single CompletableFuture, loadFuture, holds the pending load: startDiskLoad reads
 * every configured source, appends reserve wallpapers and attaches built-ins, while
 * ensureCacheFuture rebuilds a result from the in-memory cache, and updateAllData consumes either
 * result, clears the future and swaps the cached lists. Incoming online lists go from
 * notifyWpsChanged through mergeWps on the disk executor to cacheSourceWps on the serial executor,
 * which stores, persists and notifies. The cache map and lists are replaced inside synchronized
 * methods, and state changes are queued on ThreadPools.serialExecutor. The class also keeps a
 * bitmap for the shown lockscreen path and watches user setup to trigger a reload with built-ins.
 */
package com.transsion.magazineservice.creative;

import image.ImageLoader;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import app.AppContextHolder;

import broadcast.BroadcastSender;

import builtin.BuiltinWpLoader;

import cache.CachedBitmap;

import com.transsion.jsonMapping.bean.MappingConfigBean;
import com.transsion.jsonMapping.bean.SourceKey;
import com.transsion.lockscreen.common.bean.MgzWallpaper;
import com.transsion.lockscreen.wps.builtin.bean.BuiltinWp;
import com.transsion.lockscreen.wps.online.bean.OnlineWp;
import com.transsion.lockscreen.wps.online.bean.OnlineWpsParser;
import com.transsion.lockscreen.wps.online.bean.OnlineWpsPath;
import com.transsion.magazineservice.creative.reserve.CreativeReserveUtil;
import com.transsion.magazineservice.creative.reserve.v2.ReserveWpManager;
import com.transsion.magazineservice.creative.toolbox.ToolBoxMgr;
import com.transsion.magazineservice.creative.toolbox.ToolboxUtil;
import com.transsion.magazineservice.dumper.Dumper;
import com.transsion.magazineservice.wallpaper.ThreadPools;

import config.LockscreenConfig;

import log.Logger;

import registry.WallpaperRegistry;
import registry.WpStateNotifier;

import prefs.PreferenceStore;

import validator.WpValidator;

import tracking.UserEventTracker;

import wps.util.BitmapLoader;
import wps.util.ColorUtil;
import wps.util.SystemInfo;
import wps.util.WpsFilterRearranger;

import source.WpSourceFactory;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * 创意管理类
 */
class CreativeMgrImpl implements CreativeMgr {

    private static final String TAG = "CreativeMgrImpl";

    /**
     * Built eagerly when the class initializes, so the constructor's preload, listener
     * registration and forced-enable logic all run on first use of this class.
     */
    static final CreativeMgr instance = new CreativeMgrImpl();

    /**
     * The pending load. Null means no load is in flight or its result was already consumed.
     * startDiskLoad and ensureCacheFuture set it, and updateAllData clears it, so readers copy it
     * into a local before use.
     */
    private CompletableFuture<CreativeResult> loadFuture;
    /**
     * Volatile because decodeBitmap writes it from the compute executor, onLockscreenPathChanged
     * writes it from the store listener, and getBitmap reads it from callers.
     */
    private volatile CachedBitmap cachedBitmap;

    /**
     * Insertion-ordered map from source to its filtered list. updateAllData replaces it as a whole
     * and cacheSourceWps replaces one source; ensureCacheFuture rebuilds results from it in this
     * order.
     */
    private final LinkedHashMap<String/*source*/, List<OnlineWp>/*all mgz wps*/> cacheWpsBySource = new LinkedHashMap<>();
    /**
     * Online wallpapers of all sources merged into one list, including reserve entries; replaced
     * on every updateAllData and split into normal and direct lists by obtainData.
     */
    private final List<OnlineWp> onlineWps = new ArrayList<>();
    /**
     * Built-in wallpapers. Replaced only when a new result carries a non-empty, different list, so
     * results without built-ins keep the earlier ones.
     */
    private final List<OnlineWp> localWps = new ArrayList<>();
    private final ToolBoxMgr toolBoxMgr = new ToolBoxMgr();

    /**
     * Weak references so registering does not keep a UI object alive; cleared entries are pruned
     * only inside addCallback.
     */
    private final List<WeakReference<Callback>> callbacks = new ArrayList<>();
    /**
     * One decode options object, reused by every decodeBitmap call.
     */
    private final BitmapFactory.Options decodeOptions = BitmapLoader.createOptions();

    /**
     * Registration handle while waiting for user setup; dropped together with setupCallback once
     * setup is seen complete.
     */
    private WallpaperRegistry.Listener setupObserver;
    private Consumer<Boolean> setupCallback;
    /**
     * Set when user setup finishes; the next startDiskLoad reads and resets it to force a built-in
     * reload.
     */
    private boolean needReload = false;

    private CreativeMgrImpl() {

        // Kept in a field so the registration below uses this one reference; it is nulled once
        // setup is seen complete.
        setupCallback = this::onUserSetupFinished;

        // Lets the dump facility print the current per-source cache under this key.
        Dumper.registerDump("print_creative_mgr_wps", this::onDump);

        Log.d(TAG, "CreativeMgrImpl");
        // A stored time of 0 means no first-open time was recorded yet; then the force-expired
        // flag is set and the current time stored, so this branch runs once per store.
        long openTime = WpSourceFactory.get(AppContextHolder.getContext()).getLong("app_first_open_time_ms", 0L);
        Log.d(TAG, "first openTime:" + openTime);
        if (openTime == 0L) {
            WpSourceFactory.get(AppContextHolder.getContext()).putBoolean("app_first_open_wp_force_expired", true);
            // 记录首次打开时间
            WpSourceFactory.get(AppContextHolder.getContext()).putLong("app_first_open_time_ms", System.currentTimeMillis());
        }
        // Starts a disk load right away. needReload is false and localWps is empty here, so this
        // first load also loads built-ins without forcing.
        preLoadWps();
        // The observer is registered before the secure setting is read, so a setup that completes
        // between the two steps still reaches onUserSetupFinished. If setup is already complete,
        // the observer is undone at once and the same bookkeeping as onUserSetupFinished runs
        // here, without the reload.
        if (PreferenceStore.getInstance().getInt("user_setup_complete", 0) != 1) {
            setupObserver = WallpaperRegistry.register(AppContextHolder.getContext(), setupCallback);
            if (Settings.Secure.getInt(AppContextHolder.getContext().getContentResolver(),
                    "user_setup_complete", 0) == 1) {
                WallpaperRegistry.unregister(AppContextHolder.getContext(), setupObserver);
                setupObserver = null;
                setupCallback = null;
                PreferenceStore.getInstance().putInt("user_setup_complete", 1);
                if (WallpaperRegistry.enabled) {
                    // The registry status is queried only while no result is stored, so an earlier
                    // result is never overwritten; the checked mark is set either way.
                    if (!PreferenceStore.hasStatus()) {
                        int status = WallpaperRegistry.getStatus(AppContextHolder.getContext());
                        Logger.log(TAG, "CreativeMgrImpl#status：" + status);
                        PreferenceStore.setStatusResult(status == 1);
                    }
                    PreferenceStore.markStatusChecked(true);
                }
            }
        }

        // Every key change in the store reaches onLockscreenPathChanged, which reacts only to the
        // shown-path key.
        WpSourceFactory.get(AppContextHolder.getContext()).addListener(this::onLockscreenPathChanged);

        if (LockscreenConfig.lockscreenEnabled) {
            if (SystemInfo.isSupportedDevice() || SystemInfo.isAltDevice) {
                // One-shot flag: on a matching device the carousel is switched on once, and the
                // flag keeps later starts from switching it on again.
                if (!PreferenceStore.getInstance().getBoolean("force_enable_lockscreen_14_5", false)) {
                    PreferenceStore.getInstance().putBoolean("force_enable_lockscreen_14_5", true);
                    PreferenceStore.getInstance().putBoolean("mgz_lockscreen_carousel_enabled", true);
                }
            }

            // The global setting reads -1 when absent. The block below runs when the force flag
            // was never set or the setting equals 1; e.g. flag true and setting -1 skips it, while
            // flag true and setting 1 runs it again on every start.
            boolean forceEnabled = PreferenceStore.getInstance().getBoolean("force_enable_lockscreen", false);
            int isDisabledByUser = Settings.Global.getInt(AppContextHolder.getContext().getContentResolver(), "mgz_user_disable", -1);
            Logger.log(TAG, "CreativeMgrImpl#forceEnabled:" + forceEnabled + " isDisabledByUser:" + isDisabledByUser);
            if (!forceEnabled || isDisabledByUser == 1) {
                PreferenceStore.getInstance().putBoolean("force_enable_lockscreen", true);
                sendWpsChangedBroadcasts();
                UserEventTracker.track("open", "system_force_enable");
            }
        }
    }

    @Override
    public void initialize(Context context) {
        // Both managers need the context before syncing or scheduling work.
        OnlineSyncManager.getInstance().init(context);
        TaskScheduler.getInstance().init(context);
    }

    @Override
    public void loadCachedWps() {
        Logger.log(TAG, "loadCachedWps");
        // Only makes sure a load exists; its result is applied later by obtainDataSync or
        // obtainDataAsync.
        ensureCacheFuture();
    }

    @Override
    public void onOnlineWpsChanged(List<OnlineWp> list, String requestSource) {
        Logger.log(TAG, "onlineWpsChanged requestSource=" + requestSource);
        // isRemote=true becomes refreshPv in mergeWps, so matching new entries inherit the stored
        // show counters.
        notifyWpsChanged(list, requestSource, true);
    }

    /**
     * Used to write an already-cached list back to disk; refreshPv is false, so entries keep their
     * own counters instead of copying them from the stored file.
     */
    public void onlineCacheChanged(List<OnlineWp> list, String requestSource) {
        Logger.log(TAG, "onlineCacheChanged requestSource=" + requestSource);
        notifyWpsChanged(list, requestSource, false);
    }

    private void notifyWpsChanged(List<OnlineWp> list, String requestSource, boolean isRemote) {
        Logger.log(TAG, "onlineWpsChanged requestSource=" + requestSource);
        // A list without a source is dropped here; onlineWpsChangedInternal also matches the
        // source against the configured ones.
        if (TextUtils.isEmpty(requestSource)) {
            return;
        }
        // Queued on the serial executor so the change is ordered against the other state updates.
        ThreadPools.serialExecutor.execute(() -> onlineWpsChangedInternal(requestSource, list, isRemote));
    }

    @Override
    public void updateLikeState(String source, String wpId, boolean like) {
        // Like, show and pv updates are queued on the serial executor and applied in submission
        // order.
        ThreadPools.serialExecutor.execute(() -> updateCacheLikeState(source, wpId, like));
    }

    @Override
    public void updateShowState(String source, String wpId, boolean show) {
        ThreadPools.serialExecutor.execute(() -> applyShowState(source, wpId, show));
    }

    @Override
    public void updatePv(String source, String wpId) {
        ThreadPools.serialExecutor.execute(() -> updateCachePv(source, wpId));
    }

    @Override
    public void reloadWps() {
        // Starts a new disk load, which replaces loadFuture, and applies its result with
        // force=true, so an update broadcast is always sent afterwards.
        startDiskLoad().thenAccept(this::postApplyWps);
    }

    @Override
    public void cleanUp() {
        // The mapping config is copied on the serial executor; the directory scan then runs on the
        // disk executor.
        ThreadPools.serialExecutor.execute(this::scheduleDoClean);
    }

    @Override
    public void addCallback(Callback cb) {
        // Duplicates are not checked, so registering the same callback twice makes notifyCallbacks
        // call it twice.
        callbacks.removeIf(ref -> ref.get() == null);
        callbacks.add(new WeakReference<>(cb));
    }

    @Override
    public void releaseCallbacks() {
        Logger.log(TAG, "releaseCb");
        callbacks.clear();
    }

    @Override
    public Bitmap getBitmap() {
        // Null when nothing is cached yet or when decoding returned null.
        return cachedBitmap == null ? null : cachedBitmap.bitmap;
    }

    @Override
    public Pair<List<OnlineWp>, List<OnlineWp>> obtainDataSync() {
        // Blocks the caller on future.get() until the pending load finishes. A failed load is only
        // logged, and the currently cached lists are returned anyway; force=false means a
        // broadcast follows only if the lists changed.
        Logger.logBlock(TAG, "MAGAZINE UI# obtainDataSync", "mCompletableFuture == null:" + (loadFuture == null));
        try {
            CompletableFuture<CreativeResult> future = loadFuture;
            if (future != null) {
                updateAllData(future.get(), false);
            }
        } catch (Throwable e) {
            Log.e(TAG, "obtainDataSync", e);
        }
        return obtainData();
    }

    @Override
    public void obtainDataAsync(Consumer<Pair<List<OnlineWp>, List<OnlineWp>>> consumer) {
        Logger.log(TAG, "obtainDataAsync start");
        // The result is handed to the serial executor first, so the consumer runs there, after
        // updateAllData has applied it.
        ensureCacheFuture().thenAccept(newData -> dispatchObtainData(consumer, newData));
    }

    /**
     * Used by ensureCacheFuture. The filtered per-source lists are merged into one, reserve
     * wallpapers for the given sources are appended, and no built-ins are added, so updateAllData
     * keeps the current localWps.
     */
    private CreativeResult combineWithReserve(List<String> sources, LinkedHashMap<String, List<OnlineWp>> sourcesMap) {
        List<OnlineWp> mergedCacheList = combineSafely(sourcesMap);
        List<OnlineWp> newList = CreativeReserveUtil.checkAppendReserveWps(sources, mergedCacheList);
        return new CreativeResult(sourcesMap).addOnlineWps(newList);
    }

    private void finishObtainData(CreativeResult cacheWpsAsync, Consumer<Pair<List<OnlineWp>, List<OnlineWp>>> consumer) {
        Logger.log(TAG, "obtainDataAsync end");
        // force=false: only changed lists trigger a broadcast.
        updateAllData(cacheWpsAsync, false);
        consumer.accept(obtainData());
    }

    private void dispatchObtainData(Consumer<Pair<List<OnlineWp>, List<OnlineWp>>> consumer, CreativeResult newData) {
        ThreadPools.serialExecutor.execute(() -> finishObtainData(newData, consumer));
    }

    /**
     * Changes for sources missing from the current mapping config are dropped. The third parameter
     * is the isRemote value from notifyWpsChanged.
     */
    private void onlineWpsChangedInternal(String requestSource, List<OnlineWp> newWps, boolean refreshPv) {
        LinkedHashMap<SourceKey, MappingConfigBean> sourcesMap = copyMappingConfig();
        List<String> sources = new ArrayList<>();
        for (Map.Entry<SourceKey, MappingConfigBean> entry : sourcesMap.entrySet()) {
            sources.add(entry.getKey().getSource());
        }
        Logger.log(TAG, "onlineWpsChanged requestSource=" + requestSource + " valid sources:" + sources.toString());
        if (!sources.contains(requestSource)) {
            return;
        }
        processWpsChanged(newWps, requestSource, refreshPv);
    }

    private boolean useLocalWps() {
        return true;
    }

    private void preLoadWps() {
        Logger.log(TAG, "preLoadWps");
        startDiskLoad();
    }

    /**
     * The config is copied on the calling thread. Built-ins load when none are held yet or setup
     * just finished, and needReload is reset here so only this one load is forced. A previous
     * pending future is replaced, not cancelled.
     */
    private CompletableFuture<CreativeResult> startDiskLoad() {
        Logger.log(TAG, "loadDiskAsyncFuture");
        LinkedHashMap<SourceKey, MappingConfigBean> sourcesMap = copyMappingConfig();
        boolean loadBuiltin = localWps.isEmpty() || needReload;
        boolean forceReload = needReload;
        needReload = false;
        
        List<String> sources = new ArrayList<>();
        sourcesMap.keySet().forEach(source -> collectSourceKey(sources, source));

        // Stages run in order: read and filter each source on the disk executor, then append
        // reserve entries and queue the cache write-back, then attach built-ins.
        loadFuture = CompletableFuture
                .supplyAsync(() -> loadDiskWps(sourcesMap), ThreadPools.diskExecutor)
                .thenApply(newData -> appendReserveAndSave(sources, newData))
                .thenApply(newData -> attachBuiltinWps(loadBuiltin, forceReload, newData));

        return loadFuture;
    }

    /**
     * Synchronized so concurrent callers get the same future, and a pending disk load is reused as
     * is. Otherwise the cache is snapshot on the caller's thread, copying each list, and filtered
     * on the compute executor.
     */
    private synchronized CompletableFuture<CreativeResult> ensureCacheFuture() {
        Logger.log(TAG, "mCompletableFuture == null: " + (loadFuture == null));
        if (loadFuture == null) {
            LinkedHashMap<String, List<OnlineWp>> cacheMap = new LinkedHashMap<>();
            List<String> sources = new ArrayList<>();
            cacheWpsBySource.forEach((s, wps) -> collectSourceCache(sources, cacheMap, s, wps));
            loadFuture = CompletableFuture.supplyAsync(() -> removeInvalidWps(cacheMap), ThreadPools.computeExecutor)
                    .thenApply(newMap -> combineWithReserve(sources, newMap));
        }
        return loadFuture;
    }

    private CreativeResult appendReserveAndSave(List<String> sources, CreativeResult newData) {
        // Reserve entries are chosen against the merged list of all sources, so a source already
        // present in the merge is not padded twice.
        List<OnlineWp> mergedCacheList = combineSafely(newData.wpsBySource);
        newData.addOnlineWps(CreativeReserveUtil.checkAppendReserveWps(sources, mergedCacheList));

        // The write-back pushes the loaded lists through the cache-change path, which extracts and
        // stores colors for entries that lack them.
        ThreadPools.ioExecutor.execute(() -> saveCacheWps(newData));
        return newData;
    }

    /**
     * Built-ins load synchronously in this stage; only their color parsing moves to the io
     * executor. forceReload is passed on to the loader.
     */
    private CreativeResult attachBuiltinWps(boolean loadBuiltin, boolean forceReload, CreativeResult newData) {
        List<OnlineWp> builtinWps = new ArrayList<>();
        if (loadBuiltin) {
            BuiltinWpLoader.loadBuiltins(builtinWps, forceReload);
            ThreadPools.ioExecutor.execute(() -> parseBuiltinColors(builtinWps));
        }
        return newData.addLocalWps(builtinWps);
    }

    private static void parseBuiltinColors(List<OnlineWp> builtinWps) {
        // Iterates a copy, so later changes to the caller's list do not disturb the loop.
        new ArrayList<>(builtinWps).forEach(CreativeMgrImpl::parseBuiltinColor);
    }

    private static void parseBuiltinColor(MgzWallpaper wallpaper) {
        // Colors are cached in the store per wallpaper id, so the palette is extracted only the
        // first time. A null extractor or a dominant color of -1 gives the fixed fallback string.
        // Only BuiltinWp objects get the new color, and a color already stored is not copied onto
        // the object here.
        String bgRgb = WpSourceFactory.get(AppContextHolder.getContext()).getString("builtin_wp_color_" + wallpaper.getId(), null);
        if (TextUtils.isEmpty(bgRgb)) {
            DominantColorExtractor extractor = PaletteBitmapUtil.generatePaletteFromPath(AppContextHolder.getContext(), wallpaper.wallpaperPath);
            bgRgb = extractor == null || extractor.getDominantColor() == -1 ? "#4C000000" : ColorUtil.toHexColor(extractor.getDominantColor());
            WpSourceFactory.get(AppContextHolder.getContext()).putString("builtin_wp_color_" + wallpaper.getId(), bgRgb);
            if (wallpaper instanceof BuiltinWp) {
                ((BuiltinWp) wallpaper).bgRgb = bgRgb;
            }
            Log.d(TAG, "parse builtin color:" + bgRgb + " path:" + wallpaper.wallpaperPath);
        }
    }

    private void applyDiskWps(CreativeResult newData) {
        // force=true, so applying a disk load always broadcasts.
        updateAllData(newData, true);
    }

    private void postApplyWps(CreativeResult newData) {
        ThreadPools.serialExecutor.execute(() -> applyDiskWps(newData));
    }

    private LinkedHashMap<SourceKey, MappingConfigBean> copyMappingConfig() {
        // Copied so that iteration on other threads does not see later changes to the mapping
        // center's map.
        return new LinkedHashMap<>(OnlineSyncManager.getMappingCenter().getMappingConfigMap());
    }

    /**
     * An empty source is still put into the map but left out of the source list; filterSourceWps
     * drops it later.
     */
    private static void collectSourceCache(List<String> sources, LinkedHashMap<String, List<OnlineWp>> sourcesMap, String source, List<OnlineWp> value) {
        if (Logger.isDebugEnabled()) {
            Logger.logBlock(TAG, "DATA# loadCacheAsyncFuture", "source:" + source, "list:" + OnlineWp.printIds(value));
        }

        if (!TextUtils.isEmpty(source)) {
            sources.add(source);
        }
        sourcesMap.put(source, new ArrayList<>(value));
    }

    private static void collectSourceKey(List<String> sources, SourceKey sourceKey) {
        if (!TextUtils.isEmpty(sourceKey.getSource())) {
            sources.add(sourceKey.getSource());
        }
    }

    /**
     * Filters with isNeedRemove, unlike mergeWps, which uses mustBeRemoved; a source whose list
     * ends up empty is left out of the new map.
     */
    private void filterSourceWps(Map<String, List<String>> removeConfig, LinkedHashMap<String, List<OnlineWp>> newCacheMap, String source, List<OnlineWp> value) {
        if (TextUtils.isEmpty(source)) return;

        List<OnlineWp> newList = removeInvalidWp(value, removeConfig, source, CreativeUtil::isNeedRemove);
        if (Logger.isDebugEnabled()) {
            Logger.logBlock(TAG, "DATA# removeInvalidWp result", "source:" + source, "list:" + OnlineWp.printIds(newList));
        }
        if (!newList.isEmpty()) {
            newCacheMap.put(source, newList);
        }
    }

    private LinkedHashMap<String, List<OnlineWp>> removeInvalidWps(LinkedHashMap<String, List<OnlineWp>> oldCacheMap) {
        LinkedHashMap<String, List<OnlineWp>> newCacheMap = new LinkedHashMap<>();
        Map<String, List<String>> removeConfig = CreativeUtil.getRemoveConfig();
        oldCacheMap.forEach((source, value) -> filterSourceWps(removeConfig, newCacheMap, source, value));

        printCacheWps("newCompletableFuture", newCacheMap);
        return newCacheMap;
    }

    /**
     * When any stored wallpaper was deleted, a full reload is queued on the serial executor. Any
     * exception is logged and no reload follows.
     */
    private void cleanIfNeeded(Map<SourceKey, MappingConfigBean> sourcesMap) {
        try {
            boolean clean = handleDoClean(sourcesMap);
            if (clean) {
                ThreadPools.serialExecutor.execute(() -> reloadWps());
            }
        } catch (Throwable e) {
            Log.e(TAG, "doClean", e);
        }
    }

    private void scheduleDoClean() {
        Map<SourceKey, MappingConfigBean> sourcesMap = copyMappingConfig();
        ThreadPools.diskExecutor.execute(() -> cleanIfNeeded(sourcesMap));
    }

    /**
     * Lists the source root directory; when it is missing, file.list() gives null, nothing is
     * deleted and no clean time is stored. configSource is only logged here.
     */
    private boolean handleDoClean(Map<SourceKey, MappingConfigBean> sourcesMap) {
        Logger.log(TAG, "handleDoClean");

        List<String> configSource = new ArrayList<>();

        String path = OnlineWpsPath.getSourceRootPath();
        File file = new File(path);
        String[] sourceDirs = file.list();

        boolean waitClean = false;

        for (Map.Entry<SourceKey, MappingConfigBean> entry : sourcesMap.entrySet()) {
            configSource.add(entry.getKey().getSource());
        }

        if (sourceDirs != null) {
            Map<String, List<String>> reserveWpMap = ReserveWpManager.getInstance().getWpMap();

            Logger.log(TAG, "handleDoClean#total:" + Arrays.toString(sourceDirs)
                    + "\nconfigSource:" + configSource);

            for (String dir : sourceDirs) {
                // These two names are skipped in the scan, as they are not treated as source
                // directories.
                if ("mgz_wps_list_to_lockscreen".equals(dir) || "mgz_wps_list_to_lockscreen_palette".equals(dir)) {
                    continue;
                }

                // Each other directory is checked by OnlineWpsPath.rmOffLineWps against its stored
                // list and the reserve map; one deletion is enough to request a reload.
                boolean delete = OnlineWpsPath.rmOffLineWps(readOnlineWps(dir), dir, reserveWpMap);
                Logger.log(TAG, "handleDoClean#is invalid img, del some one:" + delete + " path:" + dir);
                if (delete) {
                    waitClean = true;
                }
            }

            PreferenceStore.getInstance().putLong("mgz_clean_wp_time", System.currentTimeMillis());
        }

        return waitClean;
    }

    /**
     * Never returns null: a parser failure or a null result both give an empty list, so callers
     * can iterate without checks.
     */
    private List<OnlineWp> readOnlineWps(String source) {
        List<OnlineWp> list = null;
        try {
            list = OnlineWpsParser.loadOnlineWps(source);
        } catch (Throwable e) {
            Log.e(TAG, "readOnlineWps", e);
        }
        if (Logger.isDebugEnabled()) {
            Logger.log(TAG, "DATA# readOnlineWps s:" + source + " list:" + (list == null ? 0 : list.size()) + OnlineWp.printIds(list));
        }
        return list == null ? Collections.emptyList() : list;
    }

    private void saveCacheWps(CreativeResult newData) {
        // Each source of the load is pushed back through the cache-change path.
        newData.wpsBySource.forEach(this::notifyNonPaletteWps);
    }

    /**
     * Entries with paletteVersion 1 are left out; a source is resubmitted only when at least one
     * entry remains, which then gets its color filled in mergeWps.
     */
    private void notifyNonPaletteWps(String source, List<OnlineWp> list) {
        ArrayList<OnlineWp> newList = new ArrayList<>();
        list.forEach(item -> addNonPaletteWp(newList, item));
        if (newList.size() > 0) {
            onlineCacheChanged(newList, source);
        }
    }

    private static void addNonPaletteWp(ArrayList<OnlineWp> newList, OnlineWp item) {
        if (item.paletteVersion != 1) {
            newList.add(item);
        }
    }

    /**
     * Only the first entry with the id is marked shown. For a source of type 1 the whole cached
     * list is resubmitted, so the new show count is written to disk through the merge path.
     */
    private synchronized void updateCachePv(String source, String wpId) {
        Logger.log(TAG, "DATA# updateCachePv source:" + source + " wpId:" + wpId);
        List<OnlineWp> list = cacheWpsBySource.get(source);
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                OnlineWp mgzWallpaper = list.get(i);
                if (wpId.equals(mgzWallpaper.getId())) {
                    mgzWallpaper.show();
                    if (mgzWallpaper.sourceType == 1) {
                        onlineCacheChanged(list, source);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Updates the in-memory flag and the toolbox like cache; the cached entry is not rewritten to
     * disk here.
     */
    private synchronized void updateCacheLikeState(String source, String wpId, boolean like) {
        Logger.log(TAG, "DATA# updateCacheLikeState source:" + source + " wpId:" + wpId + " like:" + like);
        List<OnlineWp> list = cacheWpsBySource.get(source);
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                OnlineWp mgzWallpaper = list.get(i);
                if (wpId.equals(mgzWallpaper.getId())) {
                    mgzWallpaper.tmpLikeState = like;
                    break;
                }
            }
        }
        toolBoxMgr.updateLikeCache(source, wpId, like);
    }

    /**
     * The toolbox hide cache and WpStateNotifier are updated even when the id is not in the cache.
     */
    private synchronized void applyShowState(String source, String wpId, boolean show) {
        Logger.log(TAG, "DATA# updateCacheShowState source:" + source + " wpId:" + wpId + " show:" + show);
        List<OnlineWp> list = cacheWpsBySource.get(source);
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                OnlineWp mgzWallpaper = list.get(i);
                if (wpId.equals(mgzWallpaper.getId())) {
                    mgzWallpaper.tmpShowState = show;
                    break;
                }
            }
        }
        toolBoxMgr.updateHideCache(source, wpId, show);
        WpStateNotifier.notifyChanged(AppContextHolder.getContext(), wpId);
    }

    /**
     * Non-empty lists from sources not of type 1 are added to the reserve pool; the update
     * broadcast follows every save.
     */
    private void onSavedWps(List<OnlineWp> newList, int sourceType) {
        if (!newList.isEmpty() && sourceType != 1) {
            ReserveWpManager.getInstance().addWps(newList);
        }
        sendUpdateBroadcast();
    }

    private void saveOnlineContent(List<OnlineWp> newList, String source, int sourceType) {
        OnlineWpsPath.saveOnlineContent(newList, source, () -> onSavedWps(newList, sourceType));
    }

    /**
     * An empty list from a source not of type 1 is ignored and the previous cache kept, while an
     * empty type-1 list replaces it. A copy is cached, the disk write runs in the background, and
     * callbacks are notified at once on this thread.
     */
    private synchronized void cacheSourceWps(String source, List<OnlineWp> newList) {
        int sourceType = SourceUtil.getSourceType(source);
        if (newList.isEmpty() && sourceType != 1) {
            if (Logger.isDebugEnabled()) {
                Logger.log(TAG, "processWpsChanged get empty common wps");
            }
            return;
        }
        cacheWpsBySource.put(source, new ArrayList<>(newList));
        if (Logger.isDebugEnabled()) {
            cacheWpsBySource.forEach((key, list) -> logMemoryPut(key, list));
        }

        ThreadPools.diskExecutor.execute(() -> saveOnlineContent(newList, source, sourceType));

        notifyCallbacks();
    }

    private static void logMemoryPut(String source, List<OnlineWp> list) {
        Logger.logBlock(TAG, "processWpsChanged put result in memory", "source:" + source,
                "wps:" + list.size() + " " + OnlineWp.printIds(list));
    }

    private void onMergedWps(String source, List<OnlineWp> newList) {
        ThreadPools.serialExecutor.execute(() -> cacheSourceWps(source, newList));
    }

    /**
     * Merging reads files and extracts colors, so it runs on the disk executor; the merged list is
     * then stored on the serial executor.
     */
    private void processWpsChanged(List<OnlineWp> newWpsIn, String source, boolean refreshPv) {
        Log.d(TAG, "processWpsChanged#requestSource:" + source + " wps:" + newWpsIn.size());
        CompletableFuture.supplyAsync(() -> mergeWps(newWpsIn, source, refreshPv), ThreadPools.diskExecutor)
                .thenAccept(newList -> onMergedWps(source, newList));
    }

    /**
     * Both the incoming and the stored list are filtered with mustBeRemoved and given like and
     * hide states. Stored entries with an id also in the new list are dropped after handing over
     * their counters, all stored entries are dropped when the source is overridden, and expired
     * ones are dropped except reserve ids. The result lists new entries first, then the remaining
     * stored ones.
     */
    private List<OnlineWp> mergeWps(List<OnlineWp> newWpsIn, String source, boolean refreshPv) {
        List<OnlineWp> newWps = new ArrayList<>(newWpsIn);
        List<OnlineWp> oldWps = readOnlineWps(source);

        Map<String, List<String>> removeConfig = CreativeUtil.getRemoveConfig();
        List<OnlineWp> validNewWps = removeInvalidWp(newWps, removeConfig, source, CreativeUtil::mustBeRemoved);
        List<OnlineWp> validOldWps = removeInvalidWp(oldWps, removeConfig, source, CreativeUtil::mustBeRemoved);

        // Like and hide ids are read from storage once and applied to both lists.
        HashMap<String, Set<String>> likeCache = ToolboxUtil.loadLikeIds();
        HashMap<String, Set<String>> hideCache = ToolboxUtil.loadHideIds();

        CreativeUtil.updateAllStates(validNewWps, likeCache, hideCache);
        CreativeUtil.updateAllStates(validOldWps, likeCache, hideCache);

        if (Logger.isDebugEnabled()) {
            Logger.logBlock(TAG, "processWpsChanged", "source:" + source,
                    "newWps:     " + String.format("%-3d %s", newWps.size(), OnlineWp.printIds(newWps)),
                    "validNewWps:" + String.format("%-3d %s", validNewWps.size(), OnlineWp.printIds(validNewWps)),
                    "oldWps:     " + String.format("%-3d %s", oldWps.size(), OnlineWp.printIds(oldWps)),
                    "validOldWps:" + String.format("%-3d %s", validOldWps.size(), OnlineWp.printIds(validOldWps)));
        }
        // Compared before old entries are removed, so it reflects the full filtered lists.
        boolean isSameList = isSameList(validNewWps, validOldWps);
        Logger.log(TAG, "processWpsChanged isSameList:" + isSameList);
        // Duplicate ids among the new entries make toMap throw, so the future completes
        // exceptionally and nothing is stored for this change.
        Map<String, OnlineWp> validNewWpsByIds = validNewWps.stream().collect(Collectors.toMap(OnlineWp::getId, Function.identity()));
        // Example: stored [a,b,c] and new [b,c,d] leave stored [a] after this line, with b and c
        // taking the stored counters, so the merge becomes [b,c,d,a] before expiry removal.
        validOldWps.removeIf(wp -> refreshExistingWp(validNewWpsByIds, refreshPv, isSameList, source, wp));
        boolean sourceOverride = CreativeUtil.isSourceOverridden(source);
        if (sourceOverride) {
            validOldWps.clear();
        }
        // Ids held by the reserve manager for this source are exempt from expiry removal.
        List<String> reserveWpIds = ReserveWpManager.getInstance().getWpIds(source);
        CreativeUtil.removeExpired(validOldWps, reserveWpIds);

        List<OnlineWp> mergedWps = new ArrayList<>();
        mergedWps.addAll(validNewWps);
        mergedWps.addAll(validOldWps);

        // Every merged entry not yet at paletteVersion 1 gets its color extracted, which reads the
        // image file.
        mergedWps.forEach(CreativeMgrImpl::fillPaletteColor);
        if (Logger.isDebugEnabled()) {
            Logger.logBlock(TAG, "processWpsChanged result",
                    "source:" + source,
                    "sourceOverride:" + sourceOverride,
                    "new+old:" + mergedWps.size() + " " + OnlineWp.printIds(mergedWps));
        }
        return mergedWps;
    }

    /**
     * A removeIf predicate with side effects: returning true removes the stored entry after the
     * new one with the same id took over its counters.
     */
    private static boolean refreshExistingWp(Map<String, OnlineWp> validNewWpsByIds, boolean refreshPv, boolean isSameList, String source, OnlineWp oldWp) {
        OnlineWp newWp = validNewWpsByIds.get(oldWp.getId());
        if (newWp != null) {
            Logger.log(TAG, "processWpsChanged found same wp as old id:" + newWp.getId());
            // The new wp takes over the counters of the old one
            if (refreshPv) {
                // With refreshPv, the show count and last show time move over; the history count
                // moves only when both lists hold the same ids.
                newWp.setShowPv(oldWp.getShowPv());
                newWp.setLastShowTime(oldWp.getLastShowTime());
                if (isSameList) {
                    newWp.setHistoryPv(oldWp.getHistoryPv());
                }
            }
            if (Logger.isDebugEnabled()) {
                Logger.logBlock(TAG, "processWpsChanged refresh old to new", "source:" + source + " id:" + oldWp.getId(),
                        "pv:" + oldWp.getShowPv() + " -> " + newWp.getShowPv(),
                        "time:" + oldWp.getLastShowTime() + " -> " + newWp.getLastShowTime()
                );
            }
            return true;
        }
        return false;
    }

    /**
     * paletteVersion becomes 1 only when extraction succeeds, so entries that got the fallback
     * color are tried again on the next merge.
     */
    private static void fillPaletteColor(OnlineWp newWp) {
        if (newWp.paletteVersion != 1) {
            DominantColorExtractor extractor = PaletteBitmapUtil.generatePaletteFromPath(AppContextHolder.getContext(), newWp.wallpaperPath);
            newWp.bgRgb = extractor == null || extractor.getDominantColor() == -1 ? "#4C000000" : ColorUtil.toHexColor(extractor.getDominantColor());
            newWp.paletteVersion = (extractor == null || extractor.getDominantColor() == -1) ? 0 : 1;
        }
    }

    private static boolean isHiddenId(OnlineWp item, String hideItem) {
        return TextUtils.equals(hideItem, item.getId());
    }

    private static boolean isLikedId(OnlineWp item, String likeItem) {
        return TextUtils.equals(likeItem, item.getId());
    }

    /**
     * Order does not matter: [x,y] against [y,x] gives true, [x,y] against [x,z] gives false, and
     * an empty or null list on either side gives false.
     */
    private boolean isSameList(List<OnlineWp> newWps, List<OnlineWp> validOldWps) {
        if (newWps == null || newWps.isEmpty() || validOldWps == null || validOldWps.isEmpty()) {
            return false;
        }

        if (newWps.size() != validOldWps.size()) {
            return false;
        }

        List<String> newIds = newWps.stream().map(OnlineWp::getId).sorted().collect(Collectors.toList());
        List<String> oldIds = validOldWps.stream().map(OnlineWp::getId).sorted().collect(Collectors.toList());
        return newIds.equals(oldIds);
    }

    /**
     * Per source, the validator sees the config remove ids, the stored "<source>_remove_ids"
     * string and the block flag, which defaults to true. Any exception yields an empty list, so a
     * failing filter drops the whole source.
     */
    private static List<OnlineWp> removeInvalidWp(List<OnlineWp> wps, Map<String, List<String>> removeConfig, String source, WpValidator validator) {
        List<OnlineWp> newWps;
        try {
            List<String> configRemoveIds = removeConfig.get(source);
            String expiredRemoveIds = PreferenceStore.getInstance().getString(source + "_remove_ids", "");
            boolean temp_block_display_source = PreferenceStore.getInstance().getBoolean("mgz_temp_block_display_source", true);
            Logger.log(TAG, "removeInvalidWp s:" + source + " need remove list:" + configRemoveIds);
            Logger.log(TAG, "removeInvalidWp s:" + source + " need remove id:" + expiredRemoveIds);
            Logger.log(TAG, "removeInvalidWp s:" + source + " offline timeout:" + temp_block_display_source);
            newWps = wps.stream().filter(newWp -> isValidWp(validator, temp_block_display_source, expiredRemoveIds, configRemoveIds, newWp)).collect(Collectors.toList());
        } catch (Throwable e) {
            Log.e(TAG, "removeInvalidWp", e);
            newWps = null;
        }
        Logger.log(TAG, "removeInvalidWp s:" + source + " valid list:" + OnlineWp.printIds(newWps));
        return newWps == null ? Collections.emptyList() : newWps;
    }

    private static boolean isValidWp(WpValidator validator, boolean block, String expiredRemoveId, List<String> removeIds, OnlineWp newWp) {
        return !validator.shouldRemove(block, newWp, expiredRemoveId, removeIds);
    }

    /**
     * Reads each configured source from disk, prunes like and hide ids that no longer match a
     * stored wallpaper, applies the states and filters. Pruned sets are written back once after
     * the loop, and only when something was removed.
     */
    private LinkedHashMap<String, List<OnlineWp>> readValidSourcesWps(LinkedHashMap<SourceKey, MappingConfigBean> sourcesMap) {
        Logger.log(TAG, "readValidSourcesWps");
        LinkedHashMap<String, List<OnlineWp>> newCacheMap = new LinkedHashMap<>();
        Map<String, List<String>> removeConfig = CreativeUtil.getRemoveConfig();

        HashMap<String, Set<String>> likeIdsMap = ToolboxUtil.loadLikeIds();
        HashMap<String, Set<String>> hideIdMaps = ToolboxUtil.loadHideIds();
        // Atomic flags because the lambda passed to forEach cannot assign a local boolean.
        AtomicBoolean cleanLikeResult = new AtomicBoolean(false);
        AtomicBoolean cleanHideResult = new AtomicBoolean(false);

        sourcesMap.forEach((mappingKey, mappingValue) -> filterSourceEntry(likeIdsMap, hideIdMaps, cleanLikeResult, cleanHideResult, removeConfig, newCacheMap, mappingKey, mappingValue));

        if (cleanLikeResult.get()) {
            Logger.log(TAG, "readValidSourcesWps clean like ids");
            ToolboxUtil.saveLikeCacheToSp(likeIdsMap);
        }
        if (cleanHideResult.get()) {
            Logger.log(TAG, "readValidSourcesWps clean hide ids");
            ToolboxUtil.saveHideCacheToSp(hideIdMaps);
        }

        printCacheWps("readValidSourcesWps", newCacheMap);
        return newCacheMap;
    }

    private void filterSourceEntry(HashMap<String, Set<String>> likeIdsMap, HashMap<String, Set<String>> hideIdMaps, AtomicBoolean cleanLikeResult, AtomicBoolean cleanHideResult, Map<String, List<String>> removeConfig, LinkedHashMap<String, List<OnlineWp>> newCacheMap, SourceKey mappingKey, MappingConfigBean mappingValue) {
        String source = mappingKey.getSource();
        if (TextUtils.isEmpty(source)) {
            return;
        }
        List<OnlineWp> list = readOnlineWps(source);
        Set<String> newLikeCache = likeIdsMap.get(source);
        Set<String> newHideCache = hideIdMaps.get(source);

        if (newLikeCache != null) {
            // The sets are pruned in place inside the shared maps, so the save after the loop
            // writes the pruned version.
            if (newLikeCache.removeIf(wpId -> noMatchId(list, wpId))) {
                cleanLikeResult.set(true);
            }
        }

        if (newHideCache != null) {
            if (newHideCache.removeIf(id -> noneMatchId(list, id))) {
                cleanHideResult.set(true);
            }
        }

        // States are applied before filtering, so filtered-out entries still carry them.
        list.forEach(item -> updateWpStates(newLikeCache, newHideCache, item));

        List<OnlineWp> newList = removeInvalidWp(list, removeConfig, source, CreativeUtil::isNeedRemove);
        if (!newList.isEmpty()) {
            newCacheMap.put(source, newList);
        }
    }

    private static boolean noneMatchId(List<OnlineWp> list, String wpId) {
        return list.stream().noneMatch(item -> isSameId(wpId, item));
    }

    private static boolean matchesId(String wpId, OnlineWp item) {
        return TextUtils.equals(item.getId(), wpId);
    }

    private static boolean noMatchId(List<OnlineWp> list, String wpId) {
        return list.stream().noneMatch(item -> matchesId(wpId, item));
    }

    private static boolean isSameId(String wpId, OnlineWp item) {
        return TextUtils.equals(item.getId(), wpId);
    }

    private static void updateWpStates(Set<String> newLikeCache, Set<String> newHideCache, OnlineWp item) {
        // Liked only when the id is in the like set; shown unless the id is in the hide set, so a
        // source without sets gives not liked and shown.
        item.tmpLikeState = newLikeCache != null && newLikeCache.stream().anyMatch(likeItem -> isLikedId(item, likeItem));
        item.tmpShowState = newHideCache == null || newHideCache.stream().noneMatch(hideItem -> isHiddenId(item, hideItem));
    }

    /**
     * Returns null for an empty map. Normal sources are kept as they are, the others are limited
     * by RestrictWpFilter, and WpsFilterRearranger merges the result. The source order of the
     * input is not kept, as newSourceWpsMap is a HashMap.
     */
    private static List<OnlineWp> combineDiffSource(LinkedHashMap<String, List<OnlineWp>> sourceWpsMap) {
        if (sourceWpsMap.isEmpty()) {
            return null;
        }
        if (Logger.isVerboseEnabled()) {
            sourceWpsMap.forEach(CreativeMgrImpl::logCombineStart);
        }

        HashMap<String, List<OnlineWp>> newSourceWpsMap = new HashMap<>();

        // Read once here and passed to the filter of every non-normal source.
        boolean temp_block_display_source = PreferenceStore.getInstance().getBoolean("mgz_temp_block_display_source", true);

        sourceWpsMap.forEach((source, list) -> addSourceWps(newSourceWpsMap, temp_block_display_source, source, list));
        if (Logger.isVerboseEnabled()) {
            newSourceWpsMap.forEach(CreativeMgrImpl::logCombinedSource);
        }
        return WpsFilterRearranger.mergeNormalSource(newSourceWpsMap);
    }

    private static void logCombinedSource(String source, List<OnlineWp> list) {
        Logger.logBlock(TAG, "combineDiffSourceToList end " + list.size(), source + OnlineWp.printIds(list));
    }

    private static void logCombineStart(String source, List<OnlineWp> list) {
        Logger.logBlock(TAG, "combineDiffSourceToList start " + list.size(), source + OnlineWp.printIds(list));
    }

    /**
     * A source counts as normal by its first entry only; empty or missing lists are skipped.
     */
    private static void addSourceWps(HashMap<String, List<OnlineWp>> newSourceWpsMap, boolean temp_block_display_source, String source, List<OnlineWp> list) {
        if (TextUtils.isEmpty(source) || list == null || list.isEmpty()) {
            return;
        }
        if (list.get(0).isNormalType()) {
            newSourceWpsMap.put(source, list);
        } else {
            // Non-normal sources go through the restriction filter
            List<OnlineWp> dstList = RestrictWpFilter.filterByPvLimit(temp_block_display_source, source, list);
            newSourceWpsMap.put(source, dstList == null ? Collections.emptyList() : dstList);
        }
    }

    /**
     * An empty map, a null merge result or any exception all give an empty list, so callers never
     * see null.
     */
    private List<OnlineWp> combineSafely(LinkedHashMap<String, List<OnlineWp>> wpsBySource) {
        if (wpsBySource.isEmpty()) {
            return Collections.emptyList();
        }
        try {
            List<OnlineWp> list = combineDiffSource(wpsBySource);
            return list == null ? Collections.emptyList() : list;
        } catch (Throwable e) {
            Log.e(TAG, "combineDiffSourceToListSafety", e);
        }
        return Collections.emptyList();
    }

    /**
     * Called on the serial executor from cacheSourceWps; cleared references are only logged, not
     * removed.
     */
    private void notifyCallbacks() {
        callbacks.forEach(CreativeMgrImpl::notifyCallback);
    }

    private static void notifyCallback(WeakReference<Callback> ref) {
        Callback cb = ref.get();
        if (cb != null) {
            cb.onCreativeUpdated();
        } else {
            Logger.log(TAG, "notifyCreativeUpdated#callback is null");
        }
    }

    /**
     * The Boolean argument is not used; the secure setting is read directly. needReload is set
     * before reloadWps, so that load reloads built-ins with force, and then the stored flag, the
     * status check and the unregistering follow.
     */
    private void onUserSetupFinished(Boolean changed) {
        if (Settings.Secure.getInt(AppContextHolder.getContext().getContentResolver(),
                "user_setup_complete", 0) == 1) {
            needReload = true;
            Logger.log(TAG, "CreativeMgr#user step complete");
            CreativeMgr.getInstance().reloadWps();

            PreferenceStore.getInstance().putInt("user_setup_complete", 1);
            if (WallpaperRegistry.enabled) {
                if (!PreferenceStore.hasStatus()) {
                    int status = WallpaperRegistry.getStatus(AppContextHolder.getContext());
                    Logger.log(TAG, "CreativeMgr#status：" + status);
                    PreferenceStore.setStatusResult(status == 1);
                }
                PreferenceStore.markStatusChecked(true);
            }

            WallpaperRegistry.unregister(AppContextHolder.getContext(), setupObserver);
            setupObserver = null;
            setupCallback = null;
        }
    }

    private void decodeBitmap(String path, String prefKey) {
        Bitmap bitmap = BitmapLoader.decode(AppContextHolder.getContext(), path, decodeOptions);
        // May store a null bitmap if decoding fails; getBitmap then returns null. A path that is
        // no longer the shown one is dropped, so a late decode does not replace a newer bitmap.
        if (TextUtils.equals(path, WpSourceFactory.get(AppContextHolder.getContext()).getString("LOCKSCREEN_SCENE_SHOWN_WP_PATH", ""))) {
            cachedBitmap = new CachedBitmap(bitmap, path);
        }
        Logger.log(TAG, "CreativeMgr DATA CHANGED:" + prefKey + " bitmap:" + bitmap + " isDecode PATH:" + path);
    }

    /**
     * Only the shown-path key matters, and only when scene paths are enabled. A valid cached
     * bitmap for the same path is kept; otherwise the cache is cleared, an in-memory bitmap from
     * ImageLoader is tried, and failing that the file is decoded on the compute executor. An empty
     * path leaves the cache empty.
     */
    private void onLockscreenPathChanged(String key) {
        Logger.log(TAG, "CreativeMgr DATA CHANGED:" + key);
        if (LockscreenConfig.scenePathEnabled) {
            if ("LOCKSCREEN_SCENE_SHOWN_WP_PATH".equals(key)) {
                String path = WpSourceFactory.get(AppContextHolder.getContext()).getString("LOCKSCREEN_SCENE_SHOWN_WP_PATH", "");

                if (cachedBitmap != null && cachedBitmap.isValid() && TextUtils.equals(path, cachedBitmap.path)) {
                    Logger.log(TAG, "CreativeMgr DATA CHANGED:" + key + " cached:true PATH:" + path);
                    return;
                }

                // Cleared before loading, so getBitmap never returns the previous path's bitmap
                // while the new one is loading.
                cachedBitmap = null;

                if (!TextUtils.isEmpty(path)) {
                    Logger.log(TAG, "CreativeMgr DATA CHANGED:" + key + " isInit:" + ImageLoader.isInitialized());
                    if (ImageLoader.isInitialized()) {
                        Bitmap bitmap = ImageLoader.getInstance().loadBitmap(path);
                        if (bitmap != null) {
                            cachedBitmap = new CachedBitmap(bitmap, path);
                            Logger.log(TAG, "CreativeMgr DATA CHANGED:" + key + " bitmap:" + bitmap + " isMemory PATH:" + path);
                            return;
                        }
                    }
                    ThreadPools.computeExecutor.dispatch(() -> decodeBitmap(path, key));
                }
            }
        }
    }

    @Override
    public void sendWpsChangedBroadcasts() {
        // Sends the start action through the context and the changed action through
        // BroadcastSender, unlike sendUpdateBroadcast, which sends only the latter.
        Intent intent = new Intent("com.transsion.magazineservice.magazine.start");
        AppContextHolder.getContext().sendBroadcast(intent);
        Intent brIntent = new Intent("com.transsion.magazineservice.online.lockscreen.wps.changed");
        BroadcastSender.getInstance().send(brIntent);
    }

    @Override
    public void sendUpdateBroadcast() {
        Logger.log(TAG, "sendBroadcastNotifyUpdated");
        Intent intent = new Intent("com.transsion.magazineservice.online.lockscreen.wps.changed");
        BroadcastSender.getInstance().send(intent);
    }

    /**
     * Synchronized so the map is not changed while it is printed.
     */
    private synchronized void onDump(String path) {
        Dumper.DumpLog.log(TAG, "onDump:" + path);
        Dumper.DumpLog.log(TAG, "current creative mgr wps:" + cacheWpsBySource.size() + cacheWpsBySource);
    }

    /**
     * Clearing loadFuture makes the next ensureCacheFuture build from the cache written here.
     */
    private synchronized void updateAllData(CreativeResult newData, final boolean force) {
        loadFuture = null;
        if (Logger.isDebugEnabled()) {
            newData.wpsBySource.forEach(CreativeMgrImpl::logUpdateAll);
        }

        cacheWpsBySource.clear();
        cacheWpsBySource.putAll(newData.wpsBySource);

        // Example: equal online lists, an empty new built-in list and force=false give no
        // broadcast, and the held built-ins stay as they are.
        boolean needUpdate = !onlineWps.equals(newData.onlineWps) || (!newData.localWps.isEmpty() && !localWps.equals(newData.localWps)) || force;
        if (!newData.localWps.isEmpty() && !localWps.equals(newData.localWps)) {
            localWps.clear();
            localWps.addAll(newData.localWps);
        }

        onlineWps.clear();
        onlineWps.addAll(newData.onlineWps);

        if (needUpdate) {
            Logger.log(TAG, "updateAllData, sendBroadcastNotifyUpdated");
            sendUpdateBroadcast();
        }
    }

    private static void logUpdateAll(String source, List<OnlineWp> list) {
        Logger.logBlock(TAG, "DATA# updateAllData", "source:" + source, "wps:" + list.size() + OnlineWp.printIds(list));
    }

    /**
     * Normal entries come first. Direct entries are returned only when there are at least two
     * normal ones, and built-ins fill the result only when it would otherwise be empty. Example: 1
     * normal and 3 direct give result [normal] and no direct; 0 normal gives the built-ins and no
     * direct.
     */
    private synchronized Pair<List<OnlineWp>, List<OnlineWp>> obtainData() {
        ArrayList<OnlineWp> normalWps = new ArrayList<>();
        ArrayList<OnlineWp> directWps = new ArrayList<>();
        ArrayList<OnlineWp> localList = new ArrayList<>(localWps);

        onlineWps.forEach(item -> classifyWp(normalWps, directWps, item));
        if (Logger.isDebugEnabled()) {
            Logger.logBlock(TAG, "DATA# obtainData", "normalWps:" + normalWps.size() + OnlineWp.printIds(normalWps),
                    "directWps:" + directWps.size() + OnlineWp.printIds(directWps),
                    "localWps:" + localList.size() + OnlineWp.printIds(localList));
        }

        ArrayList<OnlineWp> result = new ArrayList<>();
        if (!normalWps.isEmpty()) {
            result.addAll(normalWps);
            Logger.log(TAG, "obtainData add normal wps:" + normalWps.size());
        }

        if (normalWps.isEmpty() || normalWps.size() < 2) {
            directWps.clear();
            Logger.log(TAG, "obtainData clear direct wps, normal wps size < 2");
        }

        boolean useLocalWps = useLocalWps();
        if (!useLocalWps) {
            result.addAll(localList);
            Logger.log(TAG, "obtainData add local:" + localList.size());
        }

        if (result.isEmpty()) {
            result.addAll(localList);
            Logger.log(TAG, "obtainData add local:" + localList.size());
        }

        return new Pair<>(result, directWps);
    }

    private static void classifyWp(ArrayList<OnlineWp> normalWps, ArrayList<OnlineWp> directWps, OnlineWp item) {
        // Null items fall into the direct list.
        if (item != null && item.isNormalType()) {
            normalWps.add(item);
        } else {
            directWps.add(item);
        }
    }

    private void printCacheWps(String action, LinkedHashMap<String, List<OnlineWp>> sourcesMap) {
        if (!Logger.isDebugEnabled()) return;
        Logger.log(TAG, "printCacheWps#sourcesMap:" + sourcesMap.size());
        sourcesMap.forEach((source, list) -> printSourceCache(action, source, list));
    }

    private static void printSourceCache(String action, String source, List<OnlineWp> list) {
        logWpList(action, source, list);
    }

    /**
     * Checks the debug flag itself as well, so direct callers skip building the string.
     */
    private static void logWpList(String action, String source, List<OnlineWp> list) {
        if (!Logger.isDebugEnabled()) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        builder.append(action);
        builder.append(" source:");
        builder.append(source);

        if (list.size() > 0) {
            builder.append(" [sum:");
            builder.append(list.size());
            builder.append(" ids");
            
            list.forEach(wp -> appendWpId(builder, wp));

            builder.append("]");
        } else {
            builder.append("[ null ]");
        }
        Logger.log(TAG, builder.toString());
    }

    private static void appendWpId(StringBuilder builder, OnlineWp wp) {
        builder.append(",");
        // Logs magazine_id, not getId().
        builder.append(wp.magazine_id);
    }

    /**
     * Runs on the disk executor as the first stage of startDiskLoad; the result carries only
     * per-source lists, with online and built-in lists added by later stages.
     */
    private CreativeResult loadDiskWps(LinkedHashMap<SourceKey, MappingConfigBean> sourcesMap) {
        LinkedHashMap<String, List<OnlineWp>> remoteWPsMap = readValidSourcesWps(sourcesMap);
        CreativeResult result = new CreativeResult(remoteWPsMap);
        if (Logger.isDebugEnabled()) {
            result.wpsBySource.forEach(CreativeMgrImpl::logDiskLoad);
        }
        return result;
    }

    private static void logDiskLoad(String source, List<OnlineWp> list) {
        Logger.logBlock(TAG, "DATA# loadDiskAsyncFuture", "source:" + source, "list:" + list.size() + OnlineWp.printIds(list));
    }

    /**
     * One load result: per-source lists, the merged online list and built-ins. The map is held by
     * reference, not copied, and the add methods return this for chaining across the future
     * stages.
     */
    public static class CreativeResult {
        private final LinkedHashMap<String, List<OnlineWp>> wpsBySource;
        private final List<OnlineWp> onlineWps = new ArrayList<>();
        private final List<OnlineWp> localWps = new ArrayList<>();

        private CreativeResult(LinkedHashMap<String, List<OnlineWp>> wpsBySource) {
            this.wpsBySource = wpsBySource;
        }

        private CreativeResult addLocalWps(List<OnlineWp> list) {
            localWps.addAll(list);
            return this;
        }

        private CreativeResult addOnlineWps(List<OnlineWp> list) {
            onlineWps.addAll(list);
            return this;
        }
    }
}
