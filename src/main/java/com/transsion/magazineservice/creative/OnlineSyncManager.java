/*
 * Coordinates the online wallpaper pipeline: a config request through the mapping center,
 * per-source wallpaper list requests, image downloads, and separate interval and ribbon-switch
 * requests to fixed ad URLs. checkWpsConfig persists per-source rules from the mapping config and
 * schedules a bean request. requestBean then fetches lists, marks which images are missing on disk
 * and hands them to a download path, and CreativeMgr is told of the change. In-flight request
 * state lives in the singleton's flags and timestamps, while persisted times, intervals and
 * per-source maps go to PreferenceStore and are read back across calls. init must run before any
 * request because downloads, list filtering and domain storage use the stored context.
 */
package com.transsion.magazineservice.creative;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import ad.url.AdUrls;

import util.DeepLinkChecker;
import util.DeviceInfo;
import util.DurationFormatter;
import util.StorageSpace;
import util.VersionParser;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.transsion.jsonMapping.MappingCenter;
import com.transsion.jsonMapping.bean.MappingConfigBean;
import com.transsion.jsonMapping.bean.ResponseBean;
import com.transsion.jsonMapping.bean.SourceKey;
import com.transsion.jsonMapping.bean.SysConfigBean;
import com.transsion.jsonMapping.utils.MappingLog;
import com.transsion.jsonMapping.utils.Utils;
import com.transsion.jsonMapping.work.RequestRuleWork;
import com.transsion.lockscreen.widget.LeftSlidWidgetMgr;
import com.transsion.lockscreen.widget.WidgetBeanParser;
import com.transsion.lockscreen.widget.WidgetConfig;
import com.transsion.lockscreen.wps.online.bean.OnlineWp;
import com.transsion.lockscreen.wps.online.bean.OnlineWpsPath;
import com.transsion.magazineservice.config.ChannelUtil;
import com.transsion.magazineservice.config.MgzCustomMap;
import com.transsion.magazineservice.config.bean.ResponseBeanWrapper;
import com.transsion.magazineservice.dumper.Dumper;
import com.transsion.magazineservice.wallpaper.ThreadPools;
import com.transsion.magazineservice.wallpaper.bean.IntervalBean;
import com.transsion.magazineservice.wallpaper.bean.RibbonSwitchBean;
import com.transsion.magazineservice.widget.WidgetDownloadWorker;
import com.transsion.magazineservice.work.DownloadWork;

import log.Logger;

import env.Environment;
import tracking.EventTracker;
import tracking.EventTracker2;

import store.DomainListStore;
import source.WpSourceFactory;

import prefs.DateFormatter;
import prefs.PreferenceStore;

import app.AppContextHolder;

import switches.SwitchStates;

import sysutil.DeviceUtil;
import wps.util.SystemPropertyReader;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import lservice.LServiceSwitch;

import webcache.WebPreCache;

import task.DownloadTask;

import listener.DownloadCallback;

import app.lockscreen.util.SwitchUtil;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

import net.NetManager;

import downloader.DownloadManager;

import callback.RequestCallback;

import kotlin.Pair;

import registry.WallpaperRegistry;

public class OnlineSyncManager {
    private static final String TAG = "OnlineSyncUtil";
    private static OnlineSyncManager instance = null;
    private Context context;
    /**
     * Shared mapping center, created lazily by getMappingCenter under the class lock; every
     * config, rule and wallpaper list request in this class goes through it.
     */
    private static MappingCenter mappingCenter = null;
    /**
     * Read once at class load from a system property with the default 22000; a non-numeric
     * property value makes parseInt throw, which fails class initialization. getMappingCenter and
     * isLegacyVersion both read it.
     */
    private static final int mappingVersion = Integer.parseInt(SystemPropertyReader.getProperty("debug.magazine.mapping.version", "22000"));
    /**
     * Start times of the last bean, config and interval requests. Each busy flag below is treated
     * as stale and cleared once its request started more than five minutes (300,000 ms) ago, so a
     * callback that never arrives cannot block requests forever.
     */
    private long lastBeanRequestTime;
    private long lastConfigRequestTime;
    private long lastIntervalRequestTime;
    /**
     * Busy flags set just before a request is sent; the matching callbacks, or the five-minute
     * staleness check, clear them again.
     */
    private boolean isLoadingBean = false;
    private boolean isRequestingConfig = false;
    private boolean isRequestingInterval = false;
    /**
     * The ribbon request is guarded only by this time stamp and has no busy flag, so a forced call
     * always sends.
     */
    private long lastRibbonRequestTime;
    /**
     * Active image download per source name; downloadWps adds the entry before starting the
     * download, its callbacks remove it, and isDownloading also prunes finished tasks.
     */
    public final ConcurrentHashMap<String, DownloadTask> downloadingWps;
    /**
     * getMappingCenter checks both the SDK's version code and mappingVersion against this list; if
     * either is absent, the mapping center is built with its last flag set to true.
     */
    private static final List<Integer> supportedVersions = Arrays.asList(666, 518, 507, 566, 10001, 10002, 10003, 20000, 21000, 22000);
    /**
     * Per-source web pre-cache switch (1 means on) and per-source URL suffix. Config parsing fills
     * both, and each is also loaded lazily from preferences when first read while empty.
     */
    private static final ConcurrentHashMap<String, Integer> preCacheWebSwitch = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, String> preCacheUrlAppend = new ConcurrentHashMap<>();

    /**
     * Registers a dump listener under "pull_magazine_wps" that only writes two debug lines; all
     * busy flags start cleared.
     */
    public OnlineSyncManager() {
        isLoadingBean = false;
        isRequestingConfig = false;
        isRequestingInterval = false;
        downloadingWps = new ConcurrentHashMap<>();
        Dumper.register("pull_magazine_wps", new Dumper.DumpListener() {
            @Override
            public void onDump(String args) {
                Dumper.DumpLogger.debug(TAG, "onDump:" + args);
                Dumper.DumpLogger.debug(TAG, "pull magazine wps");
            }
        });
    }

    /**
     * Returns url with the source's configured suffix appended, joined by "&" when url already
     * contains "?" and by "?" otherwise. For a suffix k=v, "a/b" becomes "a/b?k=v" and "a/b?x=1"
     * becomes "a/b?x=1&k=v". An empty url or source name, or a source with no suffix or an empty
     * one, returns url unchanged.
     */
    public static String appendPreCacheUrl(String url, String sourceName) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(sourceName)) {
            Logger.debug(TAG, "getPreCacheUrlAppend originalUrl||source isEmpty");
            return url;
        } else {
            // The suffix map is loaded from preferences only while it is empty; once it holds any
            // entry, new values arrive only through saveMappingConfigs or cachePreCacheConfig.
            if (preCacheUrlAppend.isEmpty()) {
                loadPreCacheAppend();
            }
            String urlAppend = preCacheUrlAppend.get(sourceName);
            if (TextUtils.isEmpty(urlAppend)) {
                return url;
            }
            StringBuilder builder = new StringBuilder();
            if (url.contains("?")) {
                builder.append(url);
                builder.append("&");
                builder.append(urlAppend);
                return builder.toString();
            } else {
                builder.append(url);
                builder.append("?");
                builder.append(urlAppend);
                return builder.toString();
            }
        }
    }

    /**
     * Parses the JSON object stored under source_pre_cache_append into the static suffix map. A
     * missing value leaves the map empty, and any parse error, including a null result, is printed
     * and swallowed, so the next lookup tries again.
     */
    private static void loadPreCacheAppend() {
        String mapString = PreferenceStore.getInstance().getString("source_pre_cache_append");
        Logger.debug(TAG, "getPreCacheAppend mapString: " + mapString);
        if (!TextUtils.isEmpty(mapString)) {
            try {
                Gson gson = new Gson();
                Type type = new TypeToken<HashMap<String, String>>() {
                }.getType();
                HashMap<String, String> map = gson.fromJson(mapString, type);
                preCacheUrlAppend.putAll(map);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds the pre-cache switch and suffix maps from the mapping rules only when no switch map
     * has been stored yet. Once source_pre_cache_web holds a value this method does nothing, and
     * refreshes come from saveMappingConfigs instead.
     */
    private void cachePreCacheConfig() {
        String mapString = PreferenceStore.getInstance().getString("source_pre_cache_web");
        if (TextUtils.isEmpty(mapString)) {
            HashMap<String, Integer> mapPreCache = new HashMap<>();
            HashMap<String, String> mapPreCacheAppend = new HashMap<>();
            Map<SourceKey, MappingConfigBean> mappingConfigBeanMap = getMappingCenter().getMappingConfigMap();
            for (Map.Entry<SourceKey, MappingConfigBean> entry : mappingConfigBeanMap.entrySet()) {
                try {
                    String sourceName = entry.getKey().getSource();
                    // Each source's rules are a JSON object; a missing pre_cache_web reads as 0
                    // and a missing pre_cache_url_append as an empty string. Rules that fail to
                    // parse skip only that source.
                    String json = getMappingCenter().getMappingRules(sourceName);
                    if (!TextUtils.isEmpty(json)) {
                        JSONObject jsonObject = new JSONObject(json);
                        int preCache = jsonObject.optInt("pre_cache_web", 0);
                        mapPreCache.put(sourceName, preCache);
                        String urlAppend = jsonObject.optString("pre_cache_url_append");
                        mapPreCacheAppend.put(sourceName, urlAppend);
                    }
                } catch (Exception e) {
                    Log.e("checkWpsConfig", "parseMappingRules Exception: " + e);
                }
            }
            // Each map is merged into memory and persisted, and the switches are also pushed to
            // WebPreCache, but only when at least one source had rules; a pass that finds no rules
            // leaves earlier state untouched.
            if (!mapPreCache.isEmpty()) {
                preCacheWebSwitch.putAll(mapPreCache);
                String jsonPreCacheStr = JSON.toJSONString(mapPreCache);
                Logger.debug(TAG, "jsonPreCacheStr: " + jsonPreCacheStr);
                PreferenceStore.getInstance().putString("source_pre_cache_web", jsonPreCacheStr);
                updateWebFacadeSupport(mapPreCache);
            }
            if (!mapPreCacheAppend.isEmpty()) {
                preCacheUrlAppend.putAll(mapPreCacheAppend);
                String jsonPreCacheAppend = JSON.toJSONString(mapPreCacheAppend);
                Logger.debug(TAG, "jsonPreCacheAppend: " + jsonPreCacheAppend);
                PreferenceStore.getInstance().putString("source_pre_cache_append", jsonPreCacheAppend);
            }
        }
    }

    /**
     * Fills the switch map from the JSON stored under source_pre_cache_web, in the same way
     * loadPreCacheAppend fills the suffixes; failures are printed and the map stays as it was.
     */
    private static void loadPreCacheWebSwitch() {
        String mapString = PreferenceStore.getInstance().getString("source_pre_cache_web");
        Logger.debug(TAG, "getPreCacheWebSwitch mapString: " + mapString);
        if (!TextUtils.isEmpty(mapString)) {
            try {
                Gson gson = new Gson();
                Type type = new TypeToken<Map<String, Integer>>() {
                }.getType();
                Map<String, Integer> map = gson.fromJson(mapString, type);
                preCacheWebSwitch.putAll(map);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies the plugin config cached by the mapping center at start-up: icons are merged first,
     * then lockscreen and left-slide widget downloads are queued. An empty cached config returns
     * without touching widget state, whereas onPluginConfigChanged clears it.
     */
    private void initWidgetFromCache(Context context) {
        String pluginConfig = getMappingCenter().getPluginConfig();
        Logger.debug(TAG, "initWidgetFromCache: " + pluginConfig);
        if (TextUtils.isEmpty(pluginConfig)) {
            return;
        }
        WidgetConfig config = WidgetBeanParser.INSTANCE.parseWidgetConfig(pluginConfig);
        LeftSlidWidgetMgr.INSTANCE.mergeIcons(config.getLockscreenPlugins(), config.getLeftSlidPlugins());
        WidgetDownloadWorker.enqueueLockscreen(context, config.getLockscreenPlugins());
        WidgetDownloadWorker.enqueueLeftSlid(context, config.getLeftSlidPlugins());
    }

    /**
     * Lazily creates the single instance; the class lock is taken on every call, not only the
     * first.
     */
    public static OnlineSyncManager getInstance() {
        synchronized (OnlineSyncManager.class) {
            if (instance == null) {
                instance = new OnlineSyncManager();
            }
            return instance;
        }
    }

    /**
     * Must run before requestBean, requestInterval or any download, since those use the stored
     * context. It also hands the shared mapping center to RequestRuleWork and restores widgets
     * from the cached plugin config.
     */
    public void init(Context context) {
        this.context = context;
        RequestRuleWork.mappingCenter = getMappingCenter();
        initWidgetFromCache(context);
    }

    /**
     * Returns true to skip the config request when the source is not the start-up tag and less
     * than config_interval has passed since the last successful update; config_interval defaults
     * to two hours (7,200,000 ms). With the last update 30 minutes ago and any other tag, the
     * request is skipped, while the start-up tag always proceeds.
     */
    private boolean interceptConfigRequest(String requestSource) {
        boolean isMgzFirstShowRequest = TextUtils.equals(requestSource, "taskScheduleSdkInitTag");
        long configInterval = PreferenceStore.getInstance().getLong("config_interval", 2 * 60 * 60 * 1000L);
        long lastRequestTime = PreferenceStore.getInstance().getLong("mgz_online_update_last_time", 0L);
        // Math.abs treats a clock moved backwards as elapsed time too, so a large jump in either
        // direction lets the request through.
        boolean isTimeOut = Math.abs(System.currentTimeMillis() - lastRequestTime) > configInterval;
        boolean interceptNetworkRequest = !isMgzFirstShowRequest && !isTimeOut;
        Logger.debug(TAG, "interceptConfigRequest intercept:" + interceptNetworkRequest + " isAppStart:" + isMgzFirstShowRequest + " isLastTimeout:" + isTimeOut);
        return interceptNetworkRequest;
    }

    /**
     * A source counts as downloading only if its stored task is unfinished and was built for the
     * current country and language. After a locale change, the old task no longer blocks a new
     * download.
     */
    private boolean isDownloading(String source) {
        // Finished or null tasks are pruned first, so the map keeps only live downloads.
        downloadingWps.forEach((key, task) -> removeFinishedDownload(key, task));

        String taskKey = DownloadTask.buildKey(source, DeviceInfo.getCountry(), DeviceInfo.getLanguageCode());
        // Tasks are stored under the plain source name, but the match also compares the full key,
        // which includes country and language.
        DownloadTask task = downloadingWps.get(source);
        boolean isDownloading = false;
        if (task != null && !task.isFinished() && TextUtils.equals(taskKey, task.getKey())) {
            isDownloading = true;
        }
        Logger.debug(TAG, "isDownloading:" + isDownloading + " " + taskKey);
        return isDownloading;
    }

    /**
     * True for mapping versions 500 to 598; for example 518 and 566 qualify, while the default
     * 22000 does not.
     */
    public static boolean isLegacyVersion() {
        return mappingVersion >= 500 && mappingVersion < 599;
    }

    /** The ad server's staging host serves the config (system property debug.magazine.test.env). */
    public static boolean isTestEnvironment() {
        return SystemPropertyReader.getBoolean("debug.magazine.test.env", false);
    }

    public static int getMappingVersion() {
        return mappingVersion;
    }

    /**
     * True only when the source's switch equals 1; unknown sources, empty names and any other
     * value return false. The switch map is loaded from preferences while it is empty.
     */
    public static boolean isNeedPreCacheWeb(String sourceName) {
        if (TextUtils.isEmpty(sourceName)) {
            Logger.debug(TAG, "isNeedPreCacheWeb source isEmpty");
            return false;
        }
        if (preCacheWebSwitch.isEmpty()) {
            loadPreCacheWebSwitch();
        }
        Integer needPreCache = preCacheWebSwitch.get(sourceName);
        return needPreCache != null && needPreCache == 1;
    }

    /**
     * Receives the plugin section of each config response from the mapping center. An empty config
     * merges and queues empty lists, which clears lockscreen and left-slide widgets; otherwise the
     * parsed plugins replace them, with icons merged before downloads are queued.
     */
    private static void onPluginConfigChanged(String pluginConfig, String taskTag) {
        Logger.debug(TAG, "checkWpsConfig pluginConfig onChanged:" + pluginConfig + " scene:" + taskTag);
        if (TextUtils.isEmpty(pluginConfig)) {
            LeftSlidWidgetMgr.INSTANCE.mergeIcons(Collections.emptyList(), Collections.emptyList());
            WidgetDownloadWorker.enqueueLockscreen(AppContextHolder.getContext(), Collections.emptyList());
            WidgetDownloadWorker.enqueueLeftSlid(AppContextHolder.getContext(), Collections.emptyList());
        } else {
            WidgetConfig config = WidgetBeanParser.INSTANCE.parseWidgetConfig(pluginConfig);
            LeftSlidWidgetMgr.INSTANCE.mergeIcons(config.getLockscreenPlugins(), config.getLeftSlidPlugins());
            WidgetDownloadWorker.enqueueLockscreen(AppContextHolder.getContext(), config.getLockscreenPlugins());
            WidgetDownloadWorker.enqueueLeftSlid(AppContextHolder.getContext(), config.getLeftSlidPlugins());
        }
    }

    /**
     * Returns a stateful filter that passes only the first element for each key produced by
     * keyExtractor. The seen keys live in a map captured by the predicate, so each stream needs a
     * new predicate.
     */
    static Predicate distinctBy(Function keyExtractor) {
        Map map = new ConcurrentHashMap();
        return o -> isFirstSeen(map, keyExtractor, o);
    }

    /**
     * putIfAbsent returns null only for the first insertion of a key, which makes the check
     * atomic; keys must be non-null because ConcurrentHashMap rejects null keys.
     */
    private static boolean isFirstSeen(final Map map, final Function keyExtractor, final Object o) {
        return map.putIfAbsent(keyExtractor.apply(o), Boolean.TRUE) == null;
    }

    /**
     * Returns a new list of the wallpapers with duplicate magazine ids removed, keeping the first
     * occurrence in input order, and mutates each kept item. type is set to 1, needDownload is set
     * when the image file for its md5 is missing, and wallpaperPath points at that file.
     * needDownload is only ever set to true here, never cleared. For ids A, B, A the result holds
     * the first A and then B.
     */
    public List markSelfNeedUpdatedWallpapers(List wps, String requestSource) {
        Logger.debug(TAG, "markSelfNeedUpdatedWallpapers() start: " + wps.size() + "----requestSource:" + requestSource);
        List result = new ArrayList();
        wps.stream().filter(distinctBy((Function<OnlineWp, String>) OnlineWp::getMagazine_id)).forEach(((Consumer) result::add));
        for (Object item : result) {
            OnlineWp wp = (OnlineWp) item;
            wp.type = 1;
            if (!isWpImageDownloaded(wp, requestSource)) {
                wp.needDownload = true;
            }
            wp.wallpaperPath = OnlineWpsPath.getOnlineImgFilePath(wp.img_md5, requestSource);
        }
        Logger.debug(TAG, "markSelfNeedUpdatedWallpapers end: " + result.size() + "----requestSource:" + requestSource);
        return result;
    }

    /**
     * Serves as the prune step of isDownloading; ConcurrentHashMap allows removal while forEach
     * iterates.
     */
    private void removeFinishedDownload(String key, DownloadTask task) {
        if (task == null || task.isFinished()) {
            downloadingWps.remove(key);
        }
    }

    /**
     * Requests wallpaper lists for every configured source through the mapping center. It returns
     * early while a request started less than five minutes ago is pending, or when every source
     * already has a live download. The callback records events, and on success handleResponse runs
     * on the shared executor to mark, download and publish wallpapers.
     */
    public void requestBean(String requestSource) {
        // A pending request older than 300,000 ms is treated as lost, so the flag cannot block for
        // good.
        if (System.currentTimeMillis() - lastBeanRequestTime > 5 * 60 * 1000) {
            isLoadingBean = false;
        }
        Logger.debug(TAG, "requestBean isLoadingBean:" + isLoadingBean);
        if (isLoadingBean) {
            return;
        }
        Logger.debug(TAG, "requestBean isMgzSceneOpened:" + PreferenceStore.isMgzSceneOpen() + " isLoadingBean:" + isLoadingBean);
        Set<SourceKey> keys = getMappingCenter().getMappingConfigMap().keySet();
        if (keys.isEmpty()) {
            EventTracker.reportEvent(2508, "request_addrlist_before", "source", "nosource");
        } else {
            keys.forEach(source -> reportAddrListBefore(source));
        }
        // intercept only when every source is already downloading
        boolean isDownloading = false;
        // With no sources the loop never runs and the request goes ahead. The first source with an
        // empty name or no live download breaks out with false.
        for (SourceKey source : keys) {
            String sourceName = source.getSource();
            if (TextUtils.isEmpty(sourceName) || !isDownloading(sourceName)) {
                isDownloading = false;
                break;
            }
            isDownloading = true;
        }

        if (isDownloading) {
            Log.d(TAG, "requestBean intercept for downloading");
            return;
        }
        // The flag and time are set before the asynchronous request, so a second call in the
        // meantime returns early.
        isLoadingBean = true;
        lastBeanRequestTime = System.currentTimeMillis();
        Log.d(TAG, "requestBean:" + requestSource);
        MappingCenter.MappingCallback mCallBack = new MappingCenter.MappingCallback() {
            // Turns the response into a wallpaper list and drops entries rejected by
            // DeepLinkChecker. It then publishes an empty or complete list to CreativeMgr or
            // starts downloads. An error in the wrapper leaves the list null and the source type
            // at -1.
            private void handleResponse(SysConfigBean sysConfigBean, ResponseBean response) {
                List<OnlineWp> resultList = null;
                int resultSourceType = -1;
                try {
                    ResponseBeanWrapper mResponseBeanWrapper = new ResponseBeanWrapper(sysConfigBean, response);
                    resultSourceType = mResponseBeanWrapper.getSourceType();
                    resultList = mResponseBeanWrapper.getOnlineWpList();
                } catch (Throwable e) {
                    Logger.debug(TAG, "request onSuccess" + e);
                }
                resultList = DeepLinkChecker.filterWps(context, resultList);
                if (resultList == null || resultList.isEmpty()) {
                    EventTracker2.trackEventOnce("response_addrlist_no_" + response.getRequestSource(), null);
                    EventTracker.reportEvent(2508, "response_addrlist", "source", response.getRequestSource(), "result", "2");
                    // An empty result clears the source's wallpapers only when the response's
                    // source type is 1; for any other type the existing wallpapers stay.
                    if (resultSourceType == 1) {
                        CreativeMgr.getInstance().onOnlineWpsChanged(Collections.emptyList(), response.getRequestSource());
                    }
                    return;
                }
                if (Logger.isDebugEnabled()) {
                    Logger.debug(TAG, "DATA# fetched wp list source:" + response.getRequestSource() + " size:" + resultList.size() + " " + OnlineWp.printIds(resultList));
                }
                EventTracker2.trackEventOnce("response_addrlist_yes_" + response.getRequestSource(), null);
                EventTracker.reportEvent(2508, "response_addrlist", "source", response.getRequestSource(), "result", "1");
                List<OnlineWp> updatableWps = markSelfNeedUpdatedWallpapers(resultList, response.getRequestSource());
                if (updatableWps == null || updatableWps.isEmpty()) {
                    CreativeMgr.getInstance().onOnlineWpsChanged(new ArrayList<>(), response.getRequestSource());
                    Log.e(TAG, "updatableWps. response success but no wps.");
                    return;
                }
                // Sums the sizes of images that are still missing; for sizes 300 and 500 with only
                // the second missing, totalSize is 500 and needDownload is true.
                boolean needDownload = false;
                int totalSize = 0;
                for (OnlineWp wp : updatableWps) {
                    if (wp.needDownload) {
                        totalSize += wp.img_size;
                        needDownload = true;
                        Logger.debug(TAG, "updatableWps. need download:" + wp.toString());
                    }
                }
                // When nothing is missing, the marked list is published at once; otherwise it is
                // published by the download success callback.
                if (!needDownload && totalSize == 0) {
                    Logger.debug(TAG, "updatableWps. There is no need download wps.");
                    CreativeMgr.getInstance().onOnlineWpsChanged(updatableWps, response.getRequestSource());
                    return;
                } else {
                    // When images are missing but their sizes add up to 0, 200 MiB (209,715,200
                    // bytes) is checked instead. If storage does not allow the size, no download
                    // starts and CreativeMgr is not notified for this response.
                    long totalSizeTemp = totalSize == 0 ? 200 * 1024 * 1024 : totalSize;
                    if(StorageSpace.isSizeAllowed(totalSizeTemp)){
                        // With network enhancement on, the download is queued through DownloadWork
                        // and falls back to the in-process download only if queuing returns false.
                        if (Environment.isNetworkEnhanceEnabled()) {
                            boolean result = DownloadWork.enqueue(AppContextHolder.getContext(), updatableWps, response.getRequestSource());
                            if (!result) {
                                downloadWps(updatableWps, response.getRequestSource());
                            }
                        } else {
                            downloadWps(updatableWps, response.getRequestSource());
                        }
                    }
                }
                MappingLog.d("TestModel end!! resultList size: " + resultList.size() + " ,RequestSource: " +
                        response.getRequestSource());
            }

            @Override
            public void onPreRequest(String sysconfig, int key, String requestSource) {
                Logger.debug(TAG, "onPreRequest:" + sysconfig);
                Logger.debug(TAG, "DATA# going to fetch wp list source:" + requestSource);
                // Keys other than these three report nothing.
                switch (key) {
                    case MappingCenter.KEY_MAIN:
                        EventTracker2.trackEventOnce("request_addrlist_" + requestSource, null);
                        EventTracker.reportEvent(2508, "request_addrlist", "source", requestSource);
                        break;
                    case MappingCenter.KEY_TOKEN:
                    case MappingCenter.KEY_TOKEN_REFRESH:
                        EventTracker2.trackEventOnce("request_token_" + requestSource, null);
                        EventTracker.reportEvent(2508, "request_token", "source", requestSource);
                        break;
                }
            }

            @Override
            public void onAttachedRequestSuccess(int key, SysConfigBean sysconfig, MappingConfigBean mappingconfig,
                                                 ResponseBean requestresponse, String transparent, Map params) {
                // Every callback clears the busy flag so the next requestBean call can proceed.
                isLoadingBean = false;
                Logger.debug(TAG, "get pics onAttachedRequestSuccess sysConfig:" + sysconfig);
                EventTracker2.trackEventOnce("response_token_sign_suc_" + requestresponse.getRequestSource(), null);
                EventTracker.reportEvent(2508, "response_token_sign_suc", "source", requestresponse.getRequestSource(), "result", "1");
            }

            @Override
            public void onAttachedRequestFail(int key, SysConfigBean sysconfig,
                                              MappingConfigBean mappingconfig, ResponseBean responseBean, String transparent, Map params) {
                isLoadingBean = false;
                Logger.debug(TAG, "get pics onAttachedRequestFail sysConfig:" + sysconfig);
            }

            @Override
            public void onSuccess(SysConfigBean sysconfig, MappingConfigBean mappingconfig, ResponseBean responseBean,
                                  String transparent, Map params) {
                isLoadingBean = false;
                Logger.debug(TAG, "get pics onSuccess sysConfig:" + sysconfig + " response:" + responseBean);
                // Counts the update against the requestSource captured by requestBean, not the
                // response's source; parsing and downloading then move off the callback thread.
                countWpUpdated(requestSource);
                ThreadPools.executor.execute(() -> handleResponse(sysconfig, responseBean));
            }

            @Override
            public void onFail(String errorCode, String requestSource, int type,
                               String errorMessage, String transparent, Map params) {
                isLoadingBean = false;
                Logger.debug(TAG, "get pics onFail:" + requestSource + " " + type + " code:" + errorCode + " msg:" + errorMessage);
                // Types other than these three report nothing.
                switch (type) {
                    case MappingCenter.TYPE_BLOCKED:
                        EventTracker.reportEvent(2508, "request_addrlist_block", "source", requestSource, "reason", "2");
                        break;
                    case MappingCenter.TYPE_FAIL:
                        // An error code of "0" is reported as a request failure; any other code is
                        // reported as an invalid response code (result 3).
                        if (TextUtils.equals(errorCode, String.valueOf(0))) {
                            EventTracker2.trackEventOnce("request_addrlist_fail_" + requestSource, null);
                            EventTracker.reportEvent(2508, "request_addrlist_fail", "source", requestSource);
                        } else {
                            EventTracker2.trackEventOnce("response_addrlist_invalidcode_" + requestSource, null);
                            EventTracker.reportEvent(2508, "response_addrlist", "source", requestSource, "result", "3");
                        }
                        break;
                    case MappingCenter.TYPE_EMPTY:
                        EventTracker2.trackEventOnce("response_addrlist_no_" + requestSource, null);
                        EventTracker.reportEvent(2508, "response_addrlist", "source", requestSource, "result", "2");
                        break;
                }
            }
        };
        Map params = MgzCustomMap.refreshRequestParams();
        // The activity slide tag and TAG_REQUEST_BEAN_NOW use requestNow; every other source,
        // including an empty one, goes through request.
        if (!TextUtils.isEmpty(requestSource) && (requestSource.equals("MgzWallpaperActivitySLIDE") || requestSource.equals(TaskScheduler.TaskTag.TAG_REQUEST_BEAN_NOW.name()))) {
            getMappingCenter().requestNow(requestSource, mCallBack, params);
        } else {
            getMappingCenter().request(requestSource, mCallBack, params);
        }
    }

    private static void reportAddrListBefore(SourceKey source) {
        EventTracker.reportEvent(2508, "request_addrlist_before", "source", source.getSource());
    }

    /**
     * Fetches server intervals, domain lists and removal ids, sending at most once per hour based
     * on the persisted mgz_config_request_time unless forced. The busy flag is cleared only by
     * onError, a force or five minutes passing. After a success, a failure or an hourly skip,
     * unforced calls therefore return early until then.
     */
    public void requestInterval(boolean isForceRequest) {
        if ((System.currentTimeMillis() - lastIntervalRequestTime) > 5 * 60 * 1000 || isForceRequest) {
            isRequestingInterval = false;
        }
        if (isRequestingInterval) {
            return;
        }
        isRequestingInterval = true;
        lastIntervalRequestTime = System.currentTimeMillis();
        long lastTime = PreferenceStore.getInstance().getLong("mgz_config_request_time", 0);
        if ((System.currentTimeMillis() - lastTime > 60 * 60 * 1000) || isForceRequest) {//1h拉取一次config和domain
            String url = AdUrls.intervalUrl();
            NetManager.get(url)
                    .tag(url)
                    .enqueue(new RequestCallback() {
                        @Override
                        public void onSuccess(String body, Call call, Response response) {
                            Logger.debug(TAG, "requestInterval() str : " + body);
                            // The request time is stored before parsing, so even an unusable body
                            // counts for the hourly gate, and the checkOfflineTimeout call in the
                            // else branch then measures from this moment.
                            PreferenceStore.getInstance().putLong("mgz_config_request_time", System.currentTimeMillis());
                            IntervalBean bean = null;
                            try {
                                bean = JSON.parseObject(body, IntervalBean.class);
                            } catch (Exception e) {
                                Logger.warn(TAG, "OnlineSyncUtil requestInterval() error : " + e.getMessage());
                            }
                            if ((bean != null) && (bean.getStatus() == 200) && bean.getData() != null) {
                                // key_need_check_update becomes true only when upgradeSwitch is
                                // exactly "1".
                                PreferenceStore.getInstance().putBoolean("key_need_check_update", TextUtils.equals(bean.getData().getUpgradeSwitch(), "1"));
                                Integer interval = bean.getData().getInterval();
                                Integer guideInterval = bean.getData().getGuideInterval();
                                long saveGuideInterval = PreferenceStore.getInstance().getLong("guide_interval", -1);
                                long saveConfigInterval = PreferenceStore.getInstance().getLong("config_interval", -1);
                                if (interval != null) {
                                    // Server intervals are given in hours and stored in
                                    // milliseconds; an interval of 3 becomes 10,800,000 ms, which
                                    // interceptConfigRequest then reads as config_interval.
                                    long newConfigInterval = interval * 60 * 60 * 1000;
                                    if (saveConfigInterval != newConfigInterval) {
                                        PreferenceStore.getInstance().putLong("config_interval", newConfigInterval);
                                    }
                                }
                                if (guideInterval != null) {
                                    long newGuideInterval = guideInterval * 60 * 60 * 1000;
                                    if (saveGuideInterval != newGuideInterval) {
                                        PreferenceStore.getInstance().putLong("guide_interval", newGuideInterval);
                                    }
                                }

                                // A valid response lifts the temporary display block before the
                                // wallpapers are reloaded below.
                                clearTempBlock();
                                DomainListStore.saveList(context, "key_check_white_list", bean.getData().getDomainWhiteList());
                                DomainListStore.saveList(context, "key_check_black_list", bean.getData().getDomainBlackList());
                                List<IntervalBean.DataDTO.DeleteIdListDTO> deleteIdListBeans = bean.getData().getDeleteIdList();
                                if (deleteIdListBeans != null) {
                                    saveRemoveIds(deleteIdListBeans);
                                }
                                CreativeMgr.getInstance().reloadWps();
                                PreferenceStore.getInstance().putVersion("MGZ_CONFIG_VERSION", VersionParser.parse(bean.getData().getVersion()));
                            } else {
                                checkOfflineTimeout();
                            }
                        }

                        @Override
                        public void onError(String message, Exception e) {
                            super.onError(message, e);
                            isRequestingInterval = false;
                        }

                        @Override
                        public void onFailure(Call call, Response response, Exception e) {
                            super.onFailure(call, response, e);
                            Logger.debug(TAG, "requestInterval() error: " + e.getMessage());
                            checkOfflineTimeout();
                        }
                    });
        }
    }

    /**
     * Builds a map from source to id list out of comma-separated values and stores it as JSON
     * under config_remove_id, replacing any earlier map; for key S and value "a,b" the stored
     * entry is S to [a, b]. Entries with an empty key or value are skipped, so an input with none
     * left stores an empty object.
     */
    private void saveRemoveIds(List<IntervalBean.DataDTO.DeleteIdListDTO> deleteIdListBeans) {
        Map<String, List<String>> removeIdMap = new HashMap<>();
        for (IntervalBean.DataDTO.DeleteIdListDTO bean : deleteIdListBeans) {
            String source = bean.getKey();
            String ids = bean.getValue();
            Logger.debug(TAG, "removeWp removeId: " + ids);
            if (!TextUtils.isEmpty(source) && !TextUtils.isEmpty(ids)) {
                String[] idArr = ids.split(",");
                List<String> idList = Arrays.asList(idArr);
                removeIdMap.put(source, idList);
            }
        }
        PreferenceStore.getInstance().putString("config_remove_id", JSON.toJSONString(removeIdMap));
    }

    /**
     * Posts device details and the source names to the scale URL, at most once per five minutes
     * unless forced, then stores the ribbon switch and the function_switch_enable_twa_land_page
     * flag from the response. etag is saved as lockscreen_ribbon_switch_md5 only on an unforced
     * success, and a failed request clears it to an empty string.
     */
    public void requestRibbonSwitch(boolean isForceRequest, String etag) {
        boolean isTimeout = (System.currentTimeMillis() - lastRibbonRequestTime) > 5 * 60 * 1000;
        Logger.debug(TAG, "requestRibbonSwitch() isRequestTimeout:" + isTimeout + " ,mLastRequestRibbonSwitchTime:" + lastRibbonRequestTime + " ,now:" + System.currentTimeMillis());
        if (!isForceRequest && !isTimeout) {
            return;
        }
        // The time is recorded before sending, so a failed request still counts against the
        // five-minute window.
        lastRibbonRequestTime = System.currentTimeMillis();
        String url = AdUrls.scaleUrl();
        Map<String, String> params = new HashMap<>();
        params.put("gaid", Utils.getGAID());
        params.put("lang", Utils.getLanguage());
        params.put("brand", Build.BRAND);
        params.put("model", Build.MODEL);
        // An empty country code is sent as the literal "000".
        params.put("country", TextUtils.isEmpty(Utils.getCountryCode()) ? "000" : Utils.getCountryCode());
        params.put("timeZone", DeviceInfo.getTimeZone());
        params.put("currentTime", String.valueOf(System.currentTimeMillis()));
        params.put("versionCode", String.valueOf(1513013));
        params.put("versionName", "15.1.2.26109");
        params.put("sourceNames", SourceUtil.getSourceNames());
        final String jsonStr = JSON.toJSONString(params);
        MappingLog.d("requestRibbonSwitch parms: " + params.toString());
        NetManager.post(url)
                .body(jsonStr)
                .tag(url)
                .enqueue(new RequestCallback() {
                    @Override
                    public void onSuccess(String body, Call call, Response response) {
                        try {
                            RibbonSwitchBean scaleSwitchBean = JSON.parseObject(body, RibbonSwitchBean.class);
                            Logger.debug(TAG, "requestRibbonSwitch() str : " + body);
                            // Any status other than 200 returns without touching the stored
                            // switches; a null body or data throws, and the catch below only logs
                            // it.
                            if (scaleSwitchBean.getStatus() != 200) {
                                return;
                            }
                            int matched = scaleSwitchBean.getData().getMatched();
                            int cctMatched = scaleSwitchBean.getData().getCctMatched();
                            Logger.debug(TAG, "requestRibbonSwitch matched : " + matched + " cctMatched : " + cctMatched);

                            if (!isForceRequest) {
                                PreferenceStore.getInstance().putString("lockscreen_ribbon_switch_md5", etag);
                            }

                            PreferenceStore.getInstance().putBoolean("lockscreen_ribbon_function_switch", matched == 1);
                            PreferenceStore.getInstance().putBoolean("function_switch_enable_twa_land_page", cctMatched == 1);
                            boolean isKeyguardBlocked = DeviceUtil.isLockscreenDisabled(AppContextHolder.getContext());
                            boolean isCarouselSwitchOn = WpSourceFactory.get(AppContextHolder.getContext())
                                    .getBoolean("mgz_lockscreen_carousel_enabled", !isKeyguardBlocked);
                            // The first-content flag is set only when the server matched, the
                            // keyguard is not disabled, and the carousel preference is on; that
                            // preference defaults to whether the keyguard is enabled.
                            if (matched == 1 && !isKeyguardBlocked && isCarouselSwitchOn) {
                                SwitchUtil.setRibbonFirstContentShown(AppContextHolder.getContext(), true);
                            }
                        } catch (Exception exception) {
                            Logger.debug(TAG, "requestRibbonSwitch Exception: " + exception.getMessage());
                        }
                    }

                    @Override
                    public void onError(String message, Exception e) {
                        super.onError(message, e);
                    }

                    @Override
                    public void onFailure(Call call, Response response, Exception e) {
                        super.onFailure(call, response, e);
                        Logger.debug(TAG, "requestRibbonSwitch() error: " + e.getMessage());
                        PreferenceStore.getInstance().putString("lockscreen_ribbon_switch_md5", "");
                    }
                });
    }

    /**
     * Creates the mapping center once under the class lock, with fixed app version values, the
     * online mode, mappingVersion and the source URL. Network enhancement is read only at
     * creation, so later changes to it do not reach this instance.
     */
    public static MappingCenter getMappingCenter() {
        synchronized (OnlineSyncManager.class) {
            if (mappingCenter == null) {
                int sdkVersionCode = MappingCenter.getVersionCode();
                boolean versionsSupported = supportedVersions.contains(sdkVersionCode) && supportedVersions.contains(mappingVersion);
                mappingCenter = new MappingCenter(1513013, "15.1.2.26109", "online", mappingVersion, AdUrls.sourceUrl(), !versionsSupported);
                boolean networkEnhanceEnabled = Environment.isNetworkEnhanceEnabled();
                mappingCenter.setNetworkEnhanceEnabled(networkEnhanceEnabled);
            }
            return mappingCenter;
        }
    }

    /**
     * Keeps a daily count of list updates from the activity slide source as "date#count" under
     * mgz_update_wp_count. If D#3 is stored and today is D, it becomes D#4; on any other day it
     * restarts at today#1. A value without exactly two parts, or with a non-numeric count, is
     * reset to an empty string, so the next call starts again at 1.
     */
    private void countWpUpdated(String requestSource) {
        Log.d(TAG, "countWpUpdated#tag:" + requestSource);
        String tag = "MgzWallpaperActivitySLIDE";
        if (TextUtils.isEmpty(requestSource) || !requestSource.equals(tag)) {
            return;
        }
        String key = "mgz_update_wp_count";
        String msg = "countWpUpdated#";
        String msgEx = msg + "exception clear";
        String msgArrayFail = msg + "array error clear";
        String result = PreferenceStore.getInstance().getStringOrDefault(key, "");
        String SEPARATOR = "#";
        if (TextUtils.isEmpty(result)) {
            String date = DateFormatter.today();
            result = date + SEPARATOR + 1;
            PreferenceStore.getInstance().putString(key, result);
            Log.d(TAG, msg + result);
        } else {
            String[] dateAndCount = result.split(SEPARATOR);
            if (dateAndCount.length == 2) {
                try {
                    String date = dateAndCount[0];
                    int count = Integer.parseInt(dateAndCount[1]);
                    String today = DateFormatter.today();
                    if (today.equals(date)) {
                        result = today + SEPARATOR + (count + 1);
                    } else {
                        result = today + SEPARATOR + 1;
                    }
                    PreferenceStore.getInstance().putString(key, result);
                    Log.d(TAG, msg + result);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    PreferenceStore.getInstance().putString(key, "");
                    Log.d(TAG, msgEx);
                }
            } else {
                PreferenceStore.getInstance().putString(key, "");
                Log.d(TAG, msgArrayFail);
            }
        }
    }

    /**
     * Starts an in-process download of the marked wallpapers for one source. It returns early when
     * the source is empty or already has a live task for the current locale. The task is
     * registered before startDownload so that concurrent calls see it, and both callbacks remove
     * it.
     */
    private void downloadWps(List<OnlineWp> updatableWps, String requestSource) {
        Log.d(TAG, "downloadWps source:" + requestSource);
        if (TextUtils.isEmpty(requestSource)) {
            Log.e(TAG, "downloadWps:source name is null.");
            return;
        }
        if (isDownloading(requestSource)) {
            return;
        }

        EventTracker2.trackEvent("request_pic_" + requestSource, null);
        EventTracker.reportEvent(2508, "request_pic", "source", requestSource);

        String key = DownloadTask.buildKey(requestSource, DeviceInfo.getCountry(), DeviceInfo.getLanguageCode());
        DownloadTask task = new DownloadTask(key, DownloadTask.TriggerType.AUTO, DownloadTask.DownloadSource.MGZ_WP_DOWNLOAD);
        downloadingWps.put(requestSource, task);
        DownloadManager.getInstance().startDownload(context, requestSource, task, updatableWps, new DownloadCallback() {

            @Override
            public void onSuccess(int downloadCount, int downloadSuccess) {
                Logger.debug(TAG, "downloadWps. onSuccess " + task.getKey());
                downloadingWps.remove(requestSource);
                // Records the app version of a successful download; onSuccessNoChange compares
                // against it to choose between an immediate and a normal bean request.
                PreferenceStore.getInstance().putLong("mgz_first_download_suc_ver", 1513013L);
                CreativeMgr.getInstance().onOnlineWpsChanged(updatableWps, requestSource);
                EventTracker2.trackEvent("download_pic_suc_" + requestSource, null);

                Pair stats = SwitchStates.getStates();
                boolean mgzServiceStat = (Boolean) stats.getFirst();
                boolean lserviceStat = (Boolean) stats.getSecond();
                EventTracker.reportEvent(2508, "download_pic", "source", requestSource, "result", "1", "mservice", mgzServiceStat ? "open" : "close", "lservice", LServiceSwitch.enabled && lserviceStat ? "open" : "close");

                // With 4 of 4 images downloaded the 100 percent event fires; 3 of 4 (6 >= 4) and 2
                // of 4 fire the 50 percent event; 1 of 4 fires neither.
                if (downloadSuccess >= downloadCount) {
                    EventTracker2.trackEvent("download_pic_suc_percent_100", null);
                } else if (2 * downloadSuccess >= downloadCount) {
                    EventTracker2.trackEvent("download_pic_suc_percent_50", null);
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                Logger.debug(TAG, "downloadWps. onFailure " + task.getKey() + " msg:" + errorMessage);
                downloadingWps.remove(requestSource);
                EventTracker.reportEvent(2508, "download_pic", "source", requestSource, "result", "2");
            }
        });
    }

    /* 是否已下载 */
    private boolean isWpImageDownloaded(OnlineWp onlineWp, String requestSource) {
        // The only check is whether a file exists at the md5-based path for this source; its size
        // and content are not verified.
        String filePath = OnlineWpsPath.getOnlineImgFilePath(onlineWp.img_md5, requestSource);
        return new File(filePath).exists();
    }

    /**
     * Requests the mapping config. It returns early while one started under five minutes ago is
     * pending, or when interceptConfigRequest skips it. Before sending it reports switch states,
     * commits the session and flushes both trackers. The callbacks then persist rules, reload
     * wallpapers, mark the update time and schedule bean requests.
     */
    public void checkWpsConfig(String requestSource) {
        Logger.debug(TAG, "checkWpsConfig:" + requestSource);
        boolean lastRequestingTimeout = (System.currentTimeMillis() - lastConfigRequestTime) > 5 * 60 * 1000;
        Logger.debug(TAG, "checkWpsConfig lastRequestingTimeout:" + lastRequestingTimeout);
        if (lastRequestingTimeout) {
            isRequestingConfig = false;
        }
        Logger.debug(TAG, "checkWpsConfig isRequestingConfig:" + isRequestingConfig);
        if (isRequestingConfig) {
            return;
        }
        // A changed focus config resets the last update time to 0, so interceptConfigRequest
        // treats the interval as elapsed.
        if (FocusConfigManager.isFocusConfigChanged()) {
            PreferenceStore.getInstance().putLong("mgz_online_update_last_time", 0L);
        }
        if (interceptConfigRequest(requestSource)) {
            return;
        }
        Pair stats = SwitchStates.getStates();
        boolean mgzServiceStat = (Boolean) stats.getFirst();
        boolean lserviceStat = (Boolean) stats.getSecond();
        EventTracker2.trackEvent(mgzServiceStat ? "request_config_mservice_open" : "request_config_mservice_close", null);
        if (LServiceSwitch.enabled) {
            EventTracker2.trackEvent(lserviceStat ? "request_config_lservice_open" : "request_config_lservice_close", null);
        } else {
            EventTracker2.trackEvent("request_config_lservice_close", null);
            EventTracker2.trackEvent("request_config_lservice_without", null);
        }
        reportTappableTitle();
        EventTracker.reportEvent(2508, "request_config_before",
                "lservice_status", LServiceSwitch.enabled ? "yes" : "no",
                "mservice", mgzServiceStat ? "open" : "close",
                "lservice", LServiceSwitch.enabled && lserviceStat ? "open" : "close",
                "tappable_title", SwitchUtil.getLockscreenStatus(AppContextHolder.getContext()));

        // The flag and time are set before the asynchronous call, so overlapping calls return
        // early.
        isRequestingConfig = true;
        lastConfigRequestTime = System.currentTimeMillis();
        Environment.getSession().commit();
        EventTracker2.flush();
        EventTracker.flush();

        // The wallpaper type sent is "1" when WallpaperRegistry is enabled and "2" otherwise.
        String wallpaperType = WallpaperRegistry.isEnabled() ? "1" : "2";
        getMappingCenter().requestConfig(requestSource, "com.transsion.magazineservice.hios.gp", wallpaperType, new MappingCenter.ConfigCallback() {

            // No config came back. Wallpapers are reloaded and cleaned up, and the stored channel
            // list is removed. The update is still marked successful, which restarts the config
            // interval.
            @Override
            public void onClearDatas() {
                Logger.debug(TAG, "checkWpsConfig onClearData:");
                isRequestingConfig = false;
                EventTracker2.trackEventOnce("response_config_no", null);
                EventTracker.reportEvent(2508, "response_config", "result", "2", "mservice", mgzServiceStat ? "open" : "close", "lservice", LServiceSwitch.enabled && lserviceStat ? "open" : "close");
                CreativeMgr.getInstance().reloadWps();
                CreativeMgr.getInstance().cleanUp();
                PreferenceStore.getInstance().remove("mgz_channel_list");
                markUpdateSuccess();
                RibbonSwitchRefresher.refreshAll();
            }

            // First config: rules are persisted before the reload so that the reload sees them,
            // channels are fetched and an immediate bean request is scheduled; unlike onSuccess,
            // cleanUp is not called.
            @Override
            public void onSuccessFirst(String result) {
                Logger.debug(TAG, "checkWpsConfig onSuccessFirst:" + result);
                isRequestingConfig = false;
                reportSourceConfigs(mgzServiceStat, lserviceStat);
                saveMappingConfigs();
                CreativeMgr.getInstance().reloadWps();
                markUpdateSuccess();
                ChannelUtil.getInstance().fetchChannels();
                TaskScheduler.getInstance().scheduleTask(TaskScheduler.TaskTag.TAG_REQUEST_BEAN_NOW);
                RibbonSwitchRefresher.refreshAll();
            }

            // Unchanged config: rules are not saved again, and cachePreCacheConfig fills only
            // pre-cache data that was never stored. An immediate bean request is scheduled when
            // the stored first-download version differs from 1513013, for example before any
            // download has succeeded; otherwise a normal one is scheduled.
            @Override
            public void onSuccessNoChange(String result) {
                Logger.debug(TAG, "checkWpsConfig onSuccessNoChange:" + result);
                isRequestingConfig = false;
                reportSourceConfigs(mgzServiceStat, lserviceStat);
                cachePreCacheConfig();
                // This is checked before markUpdateSuccess resets the focus flag; each source's
                // success time is recorded under "online".
                if (FocusConfigManager.isFocusConfigChanged()) {
                    getMappingCenter().getMappingConfigMap().keySet().forEach(source -> markOnlineSource(source));
                }
                long saveAppVersion = PreferenceStore.getInstance().getLong("mgz_first_download_suc_ver", 0);
                if (1513013L != saveAppVersion) {
                    Logger.debug(TAG, "checkWpsConfig onSuccessNoChange app version changed");
                    TaskScheduler.getInstance().scheduleTask(TaskScheduler.TaskTag.TAG_REQUEST_BEAN_NOW);
                } else {
                    TaskScheduler.getInstance().scheduleTask(TaskScheduler.TaskTag.TAG_REQUEST_BEAN);
                }
                markUpdateSuccess();
            }

            private static void markOnlineSource(SourceKey source) {
                FocusConfigManager.markRequestSuccessTime("online", source.getSource());
            }

            // Changed config: rules are persisted, wallpapers are reloaded and cleaned up,
            // channels are fetched and an immediate bean request is scheduled.
            @Override
            public void onSuccess(String result) {
                Logger.debug(TAG, "checkWpsConfig onSuccess:" + result);
                isRequestingConfig = false;
                reportSourceConfigs(mgzServiceStat, lserviceStat);
                saveMappingConfigs();
                CreativeMgr.getInstance().reloadWps();
                CreativeMgr.getInstance().cleanUp();
                markUpdateSuccess();
                ChannelUtil.getInstance().fetchChannels();
                TaskScheduler.getInstance().scheduleTask(TaskScheduler.TaskTag.TAG_REQUEST_BEAN_NOW);
                RibbonSwitchRefresher.refreshAll();
            }

            // A failed config still schedules a normal bean request, which works with the rules
            // already held. The update time is not marked, so an interval that has already elapsed
            // stays elapsed for the next call.
            @Override
            public void onFail(int code, int status, String errorMessage, String cachedConfig, String requestJson) {
                Logger.debug(TAG, "checkWpsConfig onFail:" + code + " type:" + status);
                isRequestingConfig = false;
                reportConfigFailure(code, status, mgzServiceStat, lserviceStat);
                Logger.debug(TAG, "config onFail：" + errorMessage);
                TaskScheduler.getInstance().scheduleTask(TaskScheduler.TaskTag.TAG_REQUEST_BEAN);
            }

            @Override
            public void onPreRequest(String preRequest) {
                Logger.debug(TAG, "checkWpsConfig onPreRequest:" + preRequest);
                Logger.debug(TAG, "DATA# going to fetch config");
                EventTracker2.trackEvent("request_config", null);
                EventTracker.reportEvent(2508, "request_config");
            }
        }, OnlineSyncManager::onPluginConfigChanged);
    }

    /**
     * Reports the tappable-title switch only when the ribbon function is enabled and the carousel
     * is off, meaning the keyguard is disabled or the carousel preference is off.
     */
    private void reportTappableTitle() {
        boolean isKeyguardBlocked = DeviceUtil.isLockscreenDisabled(AppContextHolder.getContext());
        boolean isCarouselSwitchOn = WpSourceFactory.get(AppContextHolder.getContext())
                .getBoolean("mgz_lockscreen_carousel_enabled", !DeviceUtil.isLockscreenDisabled(AppContextHolder.getContext()));
        boolean isCarouselOn = !isKeyguardBlocked && isCarouselSwitchOn;
        boolean isTappableTitleEnabled = SwitchUtil.isRibbonSwitchOn(AppContextHolder.getContext());
        boolean isTappableTitleSupported = SwitchUtil.isRibbonFunctionEnabled(AppContextHolder.getContext());
        if (!isCarouselOn && isTappableTitleSupported) {
            if (isTappableTitleEnabled) {
                EventTracker2.trackEvent("request_config_tappable_title_open", null);
            } else {
                EventTracker2.trackEvent("request_config_tappable_title_close", null);
            }
        }
    }

    /**
     * Restarts the config interval used by interceptConfigRequest and clears the focus-changed
     * flag, so callers must check isFocusConfigChanged before calling this.
     */
    private void markUpdateSuccess() {
        PreferenceStore.getInstance().putLong("mgz_online_update_last_time", System.currentTimeMillis());
        FocusConfigManager.resetFocusConfigChanged();
    }

    /**
     * Reads every source's rule JSON and persists per-source interval, total max PV, override,
     * type, pre-cache switch, URL suffix and report values, each as a JSON map in preferences.
     * Missing fields fall back to 1, Integer.MAX_VALUE, 0, 0, 0 and empty strings. Sources with
     * empty rules get no entry, and a source whose rules fail to parse is skipped.
     */
    private void saveMappingConfigs() {
        Map<String, Integer> mapInterval = new LinkedHashMap<>();
        HashMap<String, Integer> mapPreCache = new HashMap<>();
        Map<String, String> mapPreCacheAppend = new HashMap<>();
        Map<String, Integer> maxPvNumMap = new HashMap<>();
        Map<String, Integer> mapSourceOverride = new HashMap<>();
        Map<String, Integer> mapSourceType = new HashMap<>();
        Map<String, String> mapSourceReport = new HashMap<>();

        Map<SourceKey, MappingConfigBean> mappingConfigBeanMap = getMappingCenter().getMappingConfigMap();
        for (Map.Entry<SourceKey, MappingConfigBean> entry : mappingConfigBeanMap.entrySet()) {
            try {
                String sourceName = entry.getKey().getSource();
                String json = getMappingCenter().getMappingRules(sourceName);
                if (!TextUtils.isEmpty(json)) {
                    JSONObject jsonObject = new JSONObject(json);
                    int interval = jsonObject.optInt("source_interval", 1);
                    mapInterval.put(sourceName, interval);
                    int totalMaxPv = jsonObject.optInt("totalMaxPv", Integer.MAX_VALUE);
                    maxPvNumMap.put(sourceName, totalMaxPv);
                    int sourceOverride = jsonObject.optInt("sourceOverride", 0);
                    mapSourceOverride.put(sourceName, sourceOverride);
                    int sourceType = jsonObject.optInt("sourceType", 0);
                    mapSourceType.put(sourceName, sourceType);
                    int preCache = jsonObject.optInt("pre_cache_web", 0);
                    mapPreCache.put(sourceName, preCache);
                    String urlAppend = jsonObject.optString("pre_cache_url_append");
                    mapPreCacheAppend.put(sourceName, urlAppend);
                    String sourceReport = jsonObject.optString("sourceReport");
                    mapSourceReport.put(sourceName, sourceReport);
                }
            } catch (Exception e) {
                Log.e("checkWpsConfig", "parseMappingRules Exception: " + e);
            }
        }
        Logger.debugMulti(TAG, "DATA# fetched config", "interval:" + mapInterval,
                "sourceType:" + mapSourceType, "sourceTotalMaxPv" + maxPvNumMap,
                "sourceOverride:" + mapSourceOverride, "webPrecache:" + mapPreCache,
                "webPrecacheAppend:" + mapPreCacheAppend, "mapSourceReport:" + mapSourceReport);
        // Each map is written only when it is non-empty, so a pass with no usable rules keeps the
        // previously stored maps instead of clearing them.
        if (!mapInterval.isEmpty()) {
            String jsonStr = JSON.toJSONString(mapInterval);
            PreferenceStore.getInstance().putString("source_interval", jsonStr);
        }
        if (!maxPvNumMap.isEmpty()) {
            String jsonStr = JSON.toJSONString(maxPvNumMap);
            PreferenceStore.getInstance().putString("source_total_max_pv", jsonStr);
        }
        if (!mapSourceType.isEmpty()) {
            String jsonStr = JSON.toJSONString(mapSourceType);
            PreferenceStore.getInstance().putString("source_type", jsonStr);
        }
        if (!mapSourceOverride.isEmpty()) {
            String jsonStr = JSON.toJSONString(mapSourceOverride);
            PreferenceStore.getInstance().putString("source_override", jsonStr);
        }
        // The pre-cache maps are merged into memory with putAll, so sources missing from this
        // config keep their earlier in-memory values.
        if (!mapPreCache.isEmpty()) {
            preCacheWebSwitch.putAll(mapPreCache);
            String jsonStr = JSON.toJSONString(mapPreCache);
            PreferenceStore.getInstance().putString("source_pre_cache_web", jsonStr);
            updateWebFacadeSupport(mapPreCache);
        }
        if (!mapPreCacheAppend.isEmpty()) {
            preCacheUrlAppend.putAll(mapPreCacheAppend);
            String jsonStr = JSON.toJSONString(mapPreCacheAppend);
            PreferenceStore.getInstance().putString("source_pre_cache_append", jsonStr);
        }
        if (!mapSourceReport.isEmpty()) {
            String jsonStr = JSON.toJSONString(mapSourceReport);
            PreferenceStore.getInstance().putString("source_report", jsonStr);
        }
    }

    /**
     * Sets the temporary display block and reloads wallpapers only on a change from false to true.
     * A missing key reads as true, so nothing happens until some interval response has cleared it.
     */
    private void enableTempBlock() {
        if (!PreferenceStore.getInstance().getBoolean("mgz_temp_block_display_source", true)) {
            PreferenceStore.getInstance().putBoolean("mgz_temp_block_display_source", true);
            CreativeMgr.getInstance().reloadWps();
        }
    }

    /**
     * Written unconditionally on every valid interval response.
     */
    private void clearTempBlock() {
        PreferenceStore.getInstance().putBoolean("mgz_temp_block_display_source", false);
    }

    private void reportConfigFailure(int code, int status, boolean mgzServiceStat, boolean lserviceStat) {
        // Statuses other than TYPE_EMPTY and TYPE_FAIL report nothing.
        switch (status) {
            case MappingCenter.TYPE_EMPTY:
                EventTracker2.trackEventOnce("response_config_no", null);
                EventTracker.reportEvent(2508, "response_config", "result", "2", "mservice", mgzServiceStat ? "open" : "close", "lservice", LServiceSwitch.enabled && lserviceStat ? "open" : "close");
                break;
            case MappingCenter.TYPE_FAIL:
                if (code == 0) {
                    EventTracker2.trackEventOnce("request_config_fail", null);
                    EventTracker.reportEvent(2508, "request_config_fail");
                } else {
                    EventTracker2.trackEventOnce("response_config_invalidcode_", null);
                    EventTracker.reportEvent(2508, "response_config", "result", "3", "mservice", mgzServiceStat ? "open" : "close", "lservice", LServiceSwitch.enabled && lserviceStat ? "open" : "close");
                }
                break;
        }
    }

    /**
     * Reports one config-yes event per configured source, or a single no-config event when the
     * mapping config holds no sources.
     */
    private void reportSourceConfigs(boolean mgzServiceStat, boolean lserviceStat) {
        Set<SourceKey> sources = getMappingCenter().getMappingConfigMap().keySet();
        if (sources.isEmpty()) {
            EventTracker2.trackEventOnce("response_config_no", null);
            EventTracker.reportEvent(2508, "response_config", "result", "2", "mservice", mgzServiceStat ? "open" : "close", "lservice", LServiceSwitch.enabled && lserviceStat ? "open" : "close");
        } else {
            sources.forEach(source -> reportConfigYes(mgzServiceStat, lserviceStat, source));
        }
    }

    private static void reportConfigYes(boolean mgzServiceStat, boolean lserviceStat, SourceKey source) {
        EventTracker2.trackEventOnce("response_config_yes_" + source.getSource(), null);
        EventTracker.reportEvent(2508, "response_config", "result", "1", "source", source.getSource(), "mservice", mgzServiceStat ? "open" : "close", "lservice", LServiceSwitch.enabled && lserviceStat ? "open" : "close");
    }

    /**
     * Enables the web facade only when every source's switch is 1, so a single source with 0
     * disables it. An empty map would leave it true, but both callers pass only non-empty maps.
     */
    private static void updateWebFacadeSupport(HashMap<String, Integer> webPreCacheMap) {
        boolean isSupportAll = true;
        for (Map.Entry<String, Integer> entry : webPreCacheMap.entrySet()) {
            if (entry.getValue() != 1) {
                isSupportAll = false;
                break;
            }
        }
        Logger.debug(TAG, "updateWebFacadeSupport isSupportAll=" + isSupportAll);
        WebPreCache.setWebFacadeSupport(isSupportAll);
    }

    /**
     * 距离上次config请求超过3小时，则临时屏蔽展示来源
     */
    public void checkOfflineTimeout() {
        // A missing stored time reads as 0, far beyond the 10,800,000 ms limit, so a device that
        // has never had an interval response is blocked; Math.abs counts a clock moved backwards
        // as elapsed time too.
        long lastTime = PreferenceStore.getInstance().getLong("mgz_config_request_time", 0);
        long offlineDuration = Math.abs(System.currentTimeMillis() - lastTime);
        Log.d(TAG, "offline duration:" + DurationFormatter.format(offlineDuration));
        if (offlineDuration >= 3 * 60 * 60 * 1000) {
            enableTempBlock();
        }
    }
}
