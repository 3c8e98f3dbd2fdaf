/*
 * Coordinates the lockscreen magazine feature for a host. The constructor builds the helpers that
 * do not need a view, and each gets this manager so it can reach shared state through the getters.
 * bindView later creates the view-dependent parts from the bound view's context. Preview changes
 * travel as message 1 (on) or 2 (off) through the handler into the view controller's setWpToView.
 * unbindView drops queued messages and releases the helpers. Wallpaper and ribbon events go back
 * to the host through the notify methods, and the view-dependent getters return null until
 * bindView has run with a view.
 */
package lockscreen.magazine;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;

import api.LockscreenManager;
import api.MagazineHost;

import app.AppContextHolder;

import client.OnlineWpsClient;

import com.transsion.lockscreen.widget.LockscreenWidgetMgr;

import common.CallbackHandler;

import data.DataLoader;

import log.Logger;

import packages.PackageChangeManager;

import source.WpSourceFactory;

import ribbon.RibbonController;

import ribbonimpl.RibbonControllerImpl;

import source.WpSource;

import lockscreen.wallpaper.WallpaperManager2;

public class MagazineManager implements LockscreenManager {
    private static final String TAG = "MagazineMgr";
    private final Context appContext;
    /**
     * Context of the bound view; null until bindView receives a non-null view, and used by
     * onLockscreenClicked and the helpers' init calls.
     */
    private Context context;
    private final MagazineHost host;
    private lockscreen.ribbon.RibbonController magazineView;
    private OnlineWpsClient dataCache;
    private LockscreenWidgetMgr lockWidget;

    /**
     * Not final because unbindView sets it to null, after which getHandler returns null and
     * sendPreviewOn and sendPreviewOff do nothing.
     */
    private Handler handler;
    private final WpSource wallpaperSource;
    private final WallpaperManager2 wallpaperHelper;
    private final SettingsManager settingsManager;
    private final PackageChangeManager packageChangeManager;
    private final DataLoader dataLoader;
    private final RibbonController ribbonController;
    /**
     * Built once here and passed as the same Bundle instance on every notifyWpSwitchedWithParams
     * call.
     */
    private final Bundle defaultParams;
    
    public MagazineManager(MagazineHost host) {
        Logger.info(TAG, "MagazineMgr");
        this.host = host;
        appContext = AppContextHolder.getContext();
        wallpaperSource = WpSourceFactory.get(appContext);
        wallpaperHelper = new WallpaperManager2(this);
        settingsManager = new SettingsManager(this);
        packageChangeManager = new PackageChangeManager(this);
        dataLoader = new DataLoader(this);
        ribbonController = new RibbonControllerImpl(this);
        // Messages are routed to the static handleMessage, with this manager as its first
        // argument.
        handler = new CallbackHandler(this, (manager, message) -> handleMessage(manager, message));
        
        defaultParams = new Bundle();
        defaultParams.putString("magazine_id", "0");
        defaultParams.putString("lock_screen_link", "lock_screen_link_goto_mgz_home");
    }

    /**
     * Maps message 1 to preview on and 2 to preview off and ignores any other what value, so only
     * sendPreviewOn and sendPreviewOff reach onSetWpContent this way.
     */
    private static void handleMessage(MagazineManager magazineManager, Message msg) {
        final boolean preview;
        switch (msg.what) {
            case 1:
                preview = true;
                break;
            case 2:
                preview = false;
                break;
            default:
                return;
        }
        magazineManager.onSetWpContent(preview);
    }

    private void onSetWpContent(boolean preview) {
        Logger.info(TAG, "onSetWpContent preview:" + preview);
        // Does nothing before bindView has created the view controller.
        if (magazineView != null) {
            magazineView.setWpToView(preview);
        }
    }

    @Override
    public boolean unbindView() {
        Logger.info(TAG, "unbindView start");
        if (handler != null) {
            // Passing null removes every pending callback and message, so a queued preview change
            // cannot run after release.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        packageChangeManager.release();
        settingsManager.release();
        wallpaperHelper.release();
        if (lockWidget != null) {
            lockWidget.release();
        }
        if (magazineView != null) {
            magazineView.release();
        }
        Logger.info(TAG, "unbindView end");
        return true;
    }

    @Override
    public boolean bindView(View v) {
        Logger.info(TAG, "bindView start:" + v);
        // A null view leaves every view-dependent field unset and makes the method return false.
        if (v != null) {
            context = v.getContext();
            // The cache must exist before the widget manager, which is built from it, and it is
            // given the host's out thread.
            dataCache = new OnlineWpsClient(context, getOutHandlerThread());
            lockWidget = new LockscreenWidgetMgr(dataCache);
            magazineView = new lockscreen.ribbon.RibbonController(this, v);
            wallpaperHelper.init(context);
            settingsManager.init(context);
            packageChangeManager.init(context, handler);
            lockWidget.register(context);
        }
        Logger.info(TAG, "bindView end:" + (v != null));
        return v != null;
    }

    @Override
    public void onLockscreenClicked() {
        Logger.info(TAG, "onLockscreenClicked");
        if (magazineView != null) {
            magazineView.openWebView(context);
        }
    }

    @Override
    public void onStartGoingToSleep() {
        Logger.info(TAG, "onStartGoingToSleep");
        // Called directly instead of through the handler, so preview is turned off on the calling
        // thread before sleep.
        onSetWpContent(false);
    }

    @Override
    public void setRibbonVisible(boolean visible) {
        if (magazineView != null) {
            magazineView.requestShowRibbonState(visible);
        }
    }

    public void sendPreviewOff() {
        if (handler != null) {
            handler.sendEmptyMessage(2);
        }
    }

    public void sendPreviewOn() {
        if (handler != null) {
            handler.sendEmptyMessage(1);
        }
    }

    public WpSource getWallpaperSource() {
        return wallpaperSource;
    }

    public OnlineWpsClient getDataCache() {
        return dataCache;
    }

    public DataLoader getDataLoader() {
        return dataLoader;
    }

    public LockscreenWidgetMgr getLockWidget() {
        return lockWidget;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Asked of the host on every call; bindView uses it to construct the data cache.
     */
    public HandlerThread getOutHandlerThread() {
        return host.getOutHandlerThread();
    }

    public Context getAppContext() {
        return appContext;
    }

    public RibbonController getRibbonController() {
        return ribbonController;
    }

    public Context getViewContext() {
        return context;
    }

    public WallpaperManager2 getWallpaperHelper() {
        return wallpaperHelper;
    }

    /**
     * Reports a switch with wid "0"; SettingsManager calls this when the user disables the app.
     */
    public void notifyWpSwitchedDefault() {
        Bundle b = new Bundle();
        b.putString("wid", "0");
        host.notifySysUiWpSwitched(b);
    }

    public void notifyRibbonYChanged(int top) {
        host.notifySysUiRibbonYChangedOS15(top);
    }

    public void notifyWpSwitchedOS145(Bundle params) {
        host.notifySysUiWpSwitchedOS145(params);
    }

    public void notifyWpSwitchedWithParams() {
        host.notifySysUiWpSwitched(defaultParams);
    }
}
