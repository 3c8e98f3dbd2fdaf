/*
 * Boots the magazine service process. onCreate does nothing more in an isolated process. Otherwise
 * it initializes early hooks, the app context, the mapping SDK, networking, and the creative,
 * preference, startup, tracking and wallpaper-cleaning parts in a fixed order, and times that
 * order with a logger span. Networking is set up either by NetworkInitializer or by the local
 * interceptors; their header callback can restart mapping sync or refresh the ribbon switch. After
 * startup it records whether every mapping source supports web pre-download, then registers a
 * FocusConfigManager that receives later configuration changes.
 */
package com.transsion.magazineservice;

import android.app.Application;
import android.content.res.Configuration;
import android.os.Process;
import android.text.TextUtils;

import boot.EarlyInit;

import com.transsion.jsonMapping.MappingSdk;
import com.transsion.jsonMapping.bean.SourceKey;
import com.transsion.jsonMapping.utils.Utils;
import com.transsion.magazineservice.creative.CreativeMgr;
import com.transsion.magazineservice.creative.FocusConfigManager;
import com.transsion.magazineservice.creative.OnlineSyncManager;
import com.transsion.magazineservice.creative.WallpaperCleanManager;
import com.transsion.magazineservice.creative.RibbonSwitchRefresher;
import com.transsion.magazineservice.wallpaper.ThreadPools;

import app.AppContextHolder;

import header.HeaderChangeInterceptor;

import java.util.Set;

import log.Logger;

import net.NetManager;

import netlog.RequestLogInterceptor;

import netsetup.NetworkInitializer;

import prefs.PreferenceStore;

import startup.StartupTask;

import env.Environment;
import tracking.EventTracker;

import webcache.WebPreCache;

public class MsApp extends Application {

    private final String TAG = "MsApp";
    /**
     * Set only at the very end of onCreate, and never in an isolated process, so it can be null
     * when onConfigurationChanged runs.
     */
    private FocusConfigManager configListener;

    /**
     * Used only when Environment does not select NetworkInitializer. The first interceptor reports
     * header changes to onHeaderChanged; the second logs full request bodies at INFO level under
     * the name MappingInterceptor.
     */
    private void setupHttpInterceptors() {
        NetManager.getInstance().addInterceptor(new HeaderChangeInterceptor(this::onHeaderChanged));
        RequestLogInterceptor mappingInterceptor = new RequestLogInterceptor("MappingInterceptor");
        mappingInterceptor.setDetail(RequestLogInterceptor.Detail.BODY);
        mappingInterceptor.setLogLevel(java.util.logging.Level.INFO);
        NetManager.getInstance().addInterceptor(mappingInterceptor);
    }

    private static void enableMappingUpdates() {
        // Runs on the single-thread handler, not inside the header callback that triggered it.
        OnlineSyncManager.getInstance().requestInterval(true);
    }

    private void onHeaderChanged(String key, String value) {
        Logger.debug(TAG, "changeHeader=" + key);
        // A changed X-Config-Md5 header queues a mapping update request on the shared
        // single-thread handler instead of running it on the calling thread.
        if (TextUtils.equals(key, "X-Config-Md5")) {
            ThreadPools.SINGLE_THREAD_HANDLER.execute(MsApp::enableMappingUpdates);
        }

        // For x-ribbonSwitch, the header value itself is passed on as the etag.
        if (TextUtils.equals(key, "x-ribbonSwitch")) {
            RibbonSwitchRefresher.refreshWithEtag(value);
        }
    }

    /**
     * 判断是否所有源都支持web预下载
     */
    private void updateWebFacadeSupport() {
        // The result is true only when at least one non-null source exists and every non-null
        // source needs web pre-caching. An empty key set, or any source that does not need it,
        // leaves it false. Example: sources A and B that both need pre-caching give true; if B
        // does not, the loop breaks at B with false.
        boolean isSupportAll = false;
        boolean needCache = false;
        Set<SourceKey> sourceKeySet = OnlineSyncManager.getMappingCenter().getMappingConfigMap().keySet();
        for (SourceKey sourceKey : sourceKeySet) {
            if (sourceKey == null) {
                continue;
            }
            boolean isNeedPreCache = OnlineSyncManager.isNeedPreCacheWeb(sourceKey.getSource());
            if (!isNeedPreCache) {
                needCache = false;
                break;
            } else {
                needCache = true;
            }
        }
        isSupportAll = needCache;
        Logger.debug(TAG, "setWebFacadeSupport isSupportAll=" + isSupportAll);
        WebPreCache.setWebFacadeSupport(isSupportAll);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (configListener != null) {
            configListener.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // An isolated process gets no initialization at all, which leaves configListener null
        // there.
        if (Process.isIsolated()) {
            return;
        }
        // The span times only the steps up to updateWebFacadeSupport. The GAID lookup,
        // WebPreCache.init and listener registration run after it ends.
        Logger.Span span = Logger.startSpan("MsApp onCreate");
        EarlyInit.init();
        AppContextHolder.init(this);
        MappingSdk.init(this);
        if (Environment.useNetworkInitializer()) {
            NetworkInitializer.getInstance().init(this);
        } else {
            setupHttpInterceptors();
        }
        CreativeMgr.getInstance().initialize(this);
        PreferenceStore.init();
        StartupTask.run();
        EventTracker.init(this, "hios", false);
        WallpaperCleanManager.init();

        //  web预下载能力开关设置
        updateWebFacadeSupport();
        Logger.endSpan(span);

        Utils.getGAID();
        WebPreCache.init(Logger.isDebug(), this, ThreadPools.WORK);
        // Because the listener is assigned last, any configuration change before this point
        // reaches only the superclass.
        configListener = new FocusConfigManager().register(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
