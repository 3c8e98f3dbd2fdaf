/*
 * Drives the lock-screen ribbon and the carousel wallpaper for an LsHost view. When the host
 * attaches, it inserts a ribbon event view into the system UI stack, and it binds preloaded
 * wallpaper data to the ribbon content view. Worker tasks and the carousel task classes fill the
 * switch flags, while view changes go through mainHandler. A broadcast receiver tracks screen
 * state, page-view sessions and the battery level, which sets the ribbon's target Y offset.
 * setWpToView applies nothing until remoteProviderReady is true, and release stops the observer,
 * the receiver, the host, pending posts and the worker.
 */
package lockscreen.ribbon;

import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.UserManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.transsion.lockscreen.common.bean.MgzWallpaper;
import com.transsion.lockscreen.custom.LsHost;
import com.transsion.lockscreen.custom.RibbonContentView;
import com.transsion.lockscreen.custom.RibbonEventView;
import com.transsion.lockscreen.expression.userwp.CarouselEnabledOb;
import com.transsion.lockscreen.expression.userwp.SysUiInjector;
import com.transsion.lockscreen.expression.userwp.SysWpUtil;
import com.transsion.lockscreen.widget.LockscreenWidgetMgr;
import com.transsion.lockscreen.widget.WidgetBean;
import com.transsion.lockscreen.wps.online.bean.OnlineWp;

import app.lockscreen.util.SwitchUtil;

import res.Dimens;
import res.Ids;

import log.Logger;

import carousel.CarouselStateRunnable;

import config.Features;

import lockscreen.magazine.MagazineManager;
import lockscreen.wallpaper.WallpaperManager2;
import lockscreen.wallpaper.WallpaperPreloader;

import palette.ColorSwatch;
import palette.PaletteExtractor;

import wps.util.DelayedExecutor;
import wps.util.ColorUtil;
import util.FeatureFlags;
import wps.util.IntentLauncher;
import util.LockscreenSettings;
import com.transsion.magazineservice.wallpaper.ThreadPools;
import util.UserUtil;
import util.ViewUtil;
import util.WallpaperUtil;

import java.util.concurrent.CompletableFuture;

public class RibbonController {
    private static final String TAG = "ExpressionController";

    /**
     * Cached unlock state; setWpToView re-queries it only while it is false, and onCarouselChanged
     * refreshes it on every change.
     */
    private boolean userUnlocked;
    private UserManager userManager;
    final LsHost lsHost;
    final Context context;
    final MagazineManager magazineMgr;

    /**
     * View updates are posted here, while worker runs settings queries and bitmap loads off the
     * main thread.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    final DelayedExecutor worker = new DelayedExecutor(ThreadPools.getExecutor());
    private PowerManager powerManager;
    private boolean firstClickDone;
    private RibbonEventView ribbonEventView = null;
    RibbonContentView ribbonContentView = null;
    private View controlView = null;
    private final PvTracker pvTracker = new PvTracker();
    private final WidgetTracker widgetTracker = new WidgetTracker();
    private boolean isRtl = false;
    private boolean isGestureNav = false;
    private int orientation = Configuration.ORIENTATION_UNDEFINED;
    private boolean batteryTipsShow = false;
    /**
     * The single pending delayed show; scheduleRibbonShow cancels it before posting a new one, and
     * showRibbonAnimated clears it when it runs.
     */
    private Runnable pendingShowRunnable;

    private ScreenReceiver screenReceiver = null;
    /**
     * Page-view session id, renewed on each screen-on and passed to PvTracker for start, end,
     * pending and click records.
     */
    private String sessionId = String.valueOf(System.currentTimeMillis());

    private static final int SCREEN_ON = 1;
    private static final int SCREEN_OFF = 2;
    private static final int USER_PRESENT = 3;
    /**
     * 0 until the first screen broadcast; isRibbonClickable treats only SCREEN_ON and SCREEN_OFF
     * as the lock screen.
     */
    private int screenState = 0;
    private int ribbonSize;
    private int ribbonPaddingTop;
    private int ribbonPaddingBottom;
    private int lowLocationTransY;
    private int fingerTipTransY;
    private int fingerLowBatteryTransY;

    private CarouselEnabledOb carouselObserver = null;
    /**
     * carouselEnabled and remoteProviderReady are set on the main thread from resolve();
     * ribbonSwitch, twaLandPageSwitch and needShowFirstArticleTips are set on the worker by the
     * switch queries.
     */
    boolean carouselEnabled = false;
    boolean ribbonSwitch = false;
    boolean twaLandPageSwitch = false;
    boolean remoteProviderReady = false;
    boolean needShowFirstArticleTips;
    /**
     * Host-controlled request; showRibbon makes the views visible only when this and hasContent
     * are both true.
     */
    private boolean requestShowRibbon = true;
    /**
     * Delay before setWpToView applies a preloaded wallpaper: 0 ms on low-delay devices, 45 ms
     * otherwise.
     */
    private static final long carouselDelayMs = FeatureFlags.lowDelayDevice ? 0 : 45;
    /**
     * True only while bound content has a background; set in setContentToView and cleared by
     * hideRibbonViews(false).
     */
    private boolean hasContent = false;

    /**
     * lsHost and context must be set before the ribbon setup below; userManager, which
     * onCarouselChanged uses, is set just before the observer is created.
     */
    public RibbonController(MagazineManager magazineManager, View hostView) {
        this.magazineMgr = magazineManager;
        this.lsHost = hostView.findViewById(Ids.ls_host);
        this.lsHost.setMagazineMgr(magazineManager);
        this.context = lsHost.getContext();
        this.firstClickDone = LockscreenSettings.isFirstClickDone(context);
        this.powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // Ribbon dimensions are read once; ribbonSize depends on locationLayout. Each controller
        // built with the ribbon on resets the global mgz_user_disable setting to 0.
        if (Features.ribbonEnabled) {
            ribbonContentView = hostView.findViewById(Ids.ribbon_content);
            ribbonSize = (int) context.getResources()
                    .getDimension(
                            FeatureFlags.locationLayout ? Dimens.ribbon_size_location : Dimens.ribbon_size);
            ribbonPaddingTop = (int) context.getResources().getDimension(Dimens.ribbon_padding_top);
            ribbonPaddingBottom = (int) context.getResources().getDimension(Dimens.ribbon_padding_bottom);
            lowLocationTransY = (int) context.getResources().getDimension(Dimens.ribbon_low_location_trans_y);
            fingerTipTransY = (int) context.getResources().getDimension(Dimens.ribbon_finger_tip_trans_y);
            fingerLowBatteryTransY = (int) context.getResources().getDimension(Dimens.ribbon_finger_low_battery_trans_y);
            initRibbonColor();
            Settings.Global.putInt(context.getContentResolver(), "mgz_user_disable", 0);
        }

        lsHost.setAttachOrDetachListener(
                new LsHost.AttachOrDetachListener() {
                    // Runs on the ThreadPools handler after system UI reports a wallpaper change
                    // from pkg. It acts only when the user is unlocked or in repair mode, user
                    // wallpapers are supported and magazine mode is off. It then turns the
                    // carousel off and syncs the system wallpaper.
                    private void updateOnChange(MagazineManager magazineMgr, Context context, String pkg) {
                        boolean userUnlocked =
                                ((UserManager) RibbonController.this.context.getSystemService(Context.USER_SERVICE))
                                        .isUserUnlocked();
                        boolean repairMode = UserUtil.isRepairMode(RibbonController.this.context);
                        // 默认不支持用户 WP
                        boolean supportUserWp =
                                FeatureFlags.alwaysSupportUserWp
                                        || magazineMgr.getWallpaperSource().getBoolean("support_user_wp", false);
                        // Under locationLayout magazine mode counts as off, so only the unlock
                        // state and user-wallpaper support gate the update.
                        boolean isMagazineEnabled =
                                        FeatureFlags.locationLayout ? false : !LockscreenSettings.isGooglePlayLserviceEnabled(context);
                         Logger.d(
                                "ExpressionController",
                                "onChange isMagazineEnabled:"
                                        + isMagazineEnabled
                                        + " supportUserWp:"
                                        + supportUserWp
                                        + " isUserUnlocked:"
                                        + userUnlocked
                                        + " sdk_ver:"
                                        + Build.VERSION.SDK_INT);
                        if ((userUnlocked || repairMode)
                                && supportUserWp
                                && !isMagazineEnabled // 未打开 Magazine
                        ) {
                            // The carousel flag is changed only when UserUtil.getLockState()
                            // returns 0.
                            if (UserUtil.getLockState() == 0) {
                                if (FeatureFlags.locationLayout) {
                                    boolean isEnable = magazineMgr.getWallpaperSource().getBoolean("mgz_lockscreen_carousel_enabled", false);
                                     Logger.d(
                                           TAG,
                                            "onChange isEnable:" + isEnable);
                                    // If the carousel is already off, a fresh elapsed-time value
                                    // is written to the assist key, so the stored value changes
                                    // and CarouselChangeTask handles it like the carousel key;
                                    // otherwise the carousel is turned off and a close event is
                                    // recorded.
                                    if (!isEnable) {
                                        magazineMgr.getWallpaperSource().putLong("lockscreen_carousel_enabled_assist_listen", SystemClock.elapsedRealtime());
                                    } else {
                                        magazineMgr.getWallpaperSource().putBoolean("mgz_lockscreen_carousel_enabled", false);
                                        pvTracker.recordWallpaperChange(
                                                magazineMgr.getDataLoader(), "close", "wallpaper_system_changed_v_" + pkg);
                                    }
                                } else {
                                    magazineMgr.getWallpaperSource().putBoolean("mgz_lockscreen_carousel_enabled", false);
                                    pvTracker.recordWallpaperChange(
                                            magazineMgr.getDataLoader(), "close", "wallpaper_system_changed_" + pkg);
                                }
                            }
                            // The sync depends only on system wallpaper availability; it runs
                            // whether or not the carousel flag was changed above.
                            boolean sysWpAvailable = SysWpUtil.isSysWpAvailable(context, WallpaperManager.getInstance(context));
                             Logger.d(
                                    TAG,
                                   "isSysWpAvailable:" + sysWpAvailable);
                            if (sysWpAvailable) {
                                WallpaperUtil.sync(context);
                            }
                        }
                    }

                    // The host context is captured on the caller's thread, and the settings work
                    // moves to the ThreadPools handler.
                    private void scheduleChange(MagazineManager magazineMgr, String pkg) {
                        Context viewContext = lsHost.getContext();
                        ThreadPools.getHandler()
                                .post(() -> updateOnChange(magazineMgr, viewContext, pkg));
                    }

                    @Override
                    public void onAttached() { // 初始化数据 && View加入到Window时调用
                        // Each attach hooks the injector so system wallpaper changes call
                        // scheduleChange; with the ribbon feature on, a new event view is then
                        // inserted and its clicks and press feedback are wired.
                        Logger.d(TAG, "onAttachedView");
                        new SysUiInjector().injectTo(SysUiInjector.findSysUiHolder(lsHost),
                                (pkg) -> scheduleChange(magazineMgr, pkg), pvTracker, magazineMgr);
                        if (Features.ribbonEnabled) {
                            initRibbonEventView(lsHost);
                            if (ribbonEventView != null) {
                                // controlView is looked up only once and reused on later attaches.
                                if (controlView == null) {
                                    controlView = ribbonEventView.findViewById(Ids.ribbon_control);
                                }
                                if (controlView != null) {
                                    controlView.setOnClickListener(this::onWidgetClick);
                                }

                                ribbonEventView.setOnClickListener(this::onRibbonClick);
                                ribbonEventView.setOnDownCancelListener(
                                        new RibbonEventView.OnDownCancelListener() {
                                            @Override
                                            public void onDown() {
                                                // Press feedback shows only when the content has a
                                                // magazine URL, the same test onRibbonClicked uses
                                                // before opening anything.
                                                if (!TextUtils.isEmpty(ribbonContentView.getMagazineUrl())) {
                                                    ribbonContentView.onPressDown();
                                                }
                                            }

                                            @Override
                                            public void onCancel() {
                                                if (!TextUtils.isEmpty(ribbonContentView.getMagazineUrl())) {
                                                    ribbonContentView.onPressCancel();
                                                }
                                            }
                                        });
                            }
                        }
                    }

                    private void onWidgetClick(View view) {
                        // The tap is ignored unless the ribbon is clickable and the keyguard is
                        // not locked, and the widget must have a non-empty link.
                        if (!isRibbonClickable() || ViewUtil.isKeyguardLocked()) {
                            return;
                        }
                        WidgetBean widget = ribbonContentView.getWidget();
                        Logger.d(TAG, "widget_click:" + widget);
                        if (widget != null && !TextUtils.isEmpty(widget.getLink())) {
                            onWidgetClicked(widget);
                        }
                    }

                    private void onRibbonClick(View view) {
                        if (!isRibbonClickable() || ViewUtil.isKeyguardLocked()) {
                            return;
                        }
                        onRibbonClicked(ribbonContentView.getWidget(), ribbonContentView.getContentData(), ribbonContentView.getMagazineUrl());
                    }

                    @Override
                    public void onDetached() {
                        // 仅在View从Window中移除时调用
                        Logger.d(TAG, "onDetachedView");
                        // Hiding first clears hasContent and reports Y 0; then the event view is
                        // removed, and the next onAttached creates a new one.
                        hideRibbonViews(false);
                        detachRibbonEventView();
                    }
                });

        if (!Features.receiverEnabled) {
            worker.execute(this::clearCarouselFlag);
            return;
        }

        Logger.d(TAG, "registerReceiver");
        screenReceiver = new ScreenReceiver();
        RibbonUtil.registerReceiver(context, screenReceiver);
        if (userManager == null) {
            userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        }

        carouselObserver = new CarouselEnabledOb(magazineMgr, (key) -> onCarouselChanged(magazineMgr, key));
    }

    private void initRibbonEventView(LsHost lsHost) {
        // Creates an event view in the parent of the stack child found under the host. It records
        // RTL, navigation mode and orientation as the baseline for checkParamsChanged, then queues
        // a layout update and an animated show. If no stack child or parent is found, nothing is
        // added and ribbonEventView keeps its old value.
        isGestureNav = ViewUtil.isGestureNav(context);
        View iconsAreaView = RibbonUtil.findStackView(lsHost);
        View childView = RibbonUtil.findStackChild(iconsAreaView);
        if (childView != null) {
            ViewGroup stackContainer = (ViewGroup) childView.getParent();
            if (null == stackContainer) {
                Log.d(TAG, "#mgz# " + " initRibbonEventView not found stackContainer");
                return;
            }
            ribbonEventView = RibbonUtil.createRibbonEventView(context, stackContainer);
            RibbonUtil.addRibbonView(stackContainer, ribbonEventView);
            isRtl = ViewUtil.isRtl();
            orientation = RibbonUtil.getOrientation(context.getResources().getConfiguration());
            postLayoutUpdate();
            ribbonEventView.bindContainer(stackContainer);
            scheduleRibbonShow(computeRibbonTargetTransY(), true);
            return;
        }
        Log.d(TAG, "#mgz# " + " initRibbonEventView not found stack");
    }

    private int computeRibbonTargetTransY() {
        // Low means the level is not above batteryWarningLevel, or battery tips are showing; the
        // level is 0 before the first battery broadcast.
        boolean isBatteryLow = !(mBatteryLevel > RibbonUtil.batteryWarningLevel && !batteryTipsShow);
        // Low battery wins only when battery tips are both supported and enabled. Without a
        // fingerprint sensor the method returns 0.
        if (FeatureFlags.batteryTipsSupported && FeatureFlags.batteryTipsEnabled) {
            Logger.i(TAG, "BAT_WARNING_LEVEL:" + RibbonUtil.batteryWarningLevel + "---mCurrentBatteryLevel: "
                    + mBatteryLevel + "----mBatteryTipsShow: " + batteryTipsShow);
            if (isBatteryLow) {
                return lowLocationTransY;
            }
        }

        int sensorMarginBottom = 0;
        if (RibbonUtil.isFingerprintSupported(context)) {
            try {
                // The margin comes from an integer resource looked up by name in another package;
                // if the lookup fails it stays 0 and only an error is logged.
                sensorMarginBottom = context.getResources()
                        .getInteger(context.getResources().getIdentifier(
                                "config_fingerprint_sensorui_marginbottom", "integer", "com.transsion.thub.res"));
            } catch (Exception e) {
                Logger.e(TAG, "computeRibbonTargetTransY: " + e.getMessage());
            }
             Logger.i(TAG, "sensorUiBottom: " + sensorMarginBottom);
            if (FeatureFlags.locationLayout) {
                 // Example: ribbonSize 300, sensor margin 40, bottom padding 20 and top padding 10
                 // give a Y of 230.
                 int ty = ribbonSize - sensorMarginBottom - ribbonPaddingBottom - ribbonPaddingTop;
                 Logger.i(TAG, "location ty:" + ty);
                 return ty;
            } else if (sensorMarginBottom > 0
                    || FeatureFlags.screenFingerSupported
            ) {
                 Logger.i(TAG, "low location");
                 return 0;
            }
             Logger.i(TAG, "IS_SUPPORT_SCREEN_FINGER:" + RibbonUtil.screenFingerSupport);
            if (isBatteryLow) {
                // 指纹提示显示，电量低提示同时显示
                 Logger.i(TAG, "fingerTipShow && batteryLow");
                return fingerLowBatteryTransY;
            } else {
                // 指纹提示显示，电量低提示不显示
                 Logger.i(TAG, "fingerTipShow");
                return fingerTipTransY;
            }
        }

        return 0;
    }

    private void detachRibbonEventView() {
        // Removes the event view only if it has a parent; the field still holds the detached view.
        Log.d(TAG, "#mgz# " + " detachRibbonEventView");
        if (ribbonEventView != null && ribbonEventView.getParent() != null) {
            ViewGroup parent = (ViewGroup) ribbonEventView.getParent();
            parent.removeView(ribbonEventView);
            Log.d(TAG, "#mgz# " + " detachRibbonEventView remove ok");
        }
    }

    private int computeBottomPadding() {
        // 0 unless one of the three flags is on; then the gesture or button-navigation dimension
        // is used for the current mode.
        int padding = 0;
        if (FeatureFlags.batteryTipsEnabled || FeatureFlags.padBottomOnRibbon || FeatureFlags.padBottomOnGesture) {
            padding = (int) (ViewUtil.isGestureNav(context)
                    ? context.getResources().getDimension(Dimens.ribbon_bottom_padding_gesture)
                    : context.getResources().getDimension(Dimens.ribbon_bottom_padding));
        }
        Log.d(TAG, "#mgz# " + " MagazineLayerController padding bottom:" + padding);
        return padding;
    }

    /**
     * fromHost true comes from requestShowRibbonState. It keeps hasContent and the reported Y, so
     * a later show request can bring the ribbon back. fromHost false means there is no content: it
     * clears hasContent and reports a ribbon Y of 0. The content view stays VISIBLE and only hides
     * its content. The event view goes GONE.
     */
    final void hideRibbonViews(boolean fromHost) {
        if (!fromHost) {
            hasContent = false;
        }
        // Views change only when both exist, but hasContent and the shown flag are updated either
        // way.
        if (ribbonContentView != null && ribbonEventView != null) {
            ViewUtil.setVisibility(ribbonContentView, View.VISIBLE);
            ViewUtil.setVisibility(ribbonEventView, View.GONE);
            ribbonContentView.hideContent();
            if (!fromHost) {
                magazineMgr.notifyRibbonYChanged(0);
            }
        }
        if (fromHost) {
            RibbonUtil.setRibbonShown(true);
        } else {
            RibbonUtil.setRibbonShown(false);
        }
    }

    final void initRibbonColor() {
        // Only in ribbon-only mode, loads the system wallpaper on the worker and stores a palette
        // color; it does not update the view itself.
        boolean isOnlyEnableRibbon = SwitchUtil.isRibbonOnlyEnabled(context);
         Logger.i(TAG, "initRibbonColor isOnlyEnableRibbon:" + isOnlyEnableRibbon);
        if (isOnlyEnableRibbon) {
            CompletableFuture.supplyAsync(() -> getSysWallpaperBitmap(), worker)
                    .whenComplete((bitmap, throwable) -> applyRibbonColor(bitmap, throwable));
        }
    }

    private Bitmap getSysWallpaperBitmap() {
        return SysWpUtil.getSysWp(
                context,
                magazineMgr.getAppContext(),
                WallpaperManager.getInstance(magazineMgr.getAppContext()),
                lsHost.getDefaultPath());
    }

    private void applyRibbonColor(Bitmap sysBitmap, Throwable throwable) {
         // Runs on the thread that completes the future. A null bitmap, which includes a load
         // error, or ribbonSwitch false leaves the stored color unchanged.
         Log.d(TAG, "CarouselEnabledOb initRibbonColor:" + sysBitmap);
        if (sysBitmap == null) {
            return;
        }
        if (ribbonSwitch) {
            ColorSwatch swatch = PaletteExtractor.extract(magazineMgr.getAppContext(), sysBitmap);
            String colorStr;
            if (swatch == null || swatch.getRgb() == -1) {
                colorStr = "#4C000000";
            } else {
                colorStr = ColorUtil.toHexColor(swatch.getRgb());
            }
             Log.d(TAG, "CarouselEnabledOb initRibbonColor color:" + colorStr);
            RibbonUtil.setRibbonColor(colorStr);
        }
    }

    private void clearCarouselFlag() {
        // Runs on the worker from the constructor when receivers are disabled, since no carousel
        // observer is created then.
        LockscreenSettings.initCarouselState(context);
    }

    private void onCarouselChanged(MagazineManager magazineManager, String key) {
        // Observer callback: refreshes userUnlocked on the calling thread, then queues a
        // CarouselChangeTask for the changed key.
        userUnlocked = userManager.isUserUnlocked();
         Logger.d(
                TAG,
                "CarouselEnabledOb carouselChanged unlocked:" + userUnlocked);
        worker.execute(new CarouselChangeTask(this, magazineManager, key));
    }

    private void showRibbonAnimated(boolean needAnim, int targetY) {
        // Cleared first, so a later scheduleRibbonShow does not cancel a run that has already
        // finished. The last argument tells both views whether targetY equals the
        // fingerprint-plus-low-battery offset.
        pendingShowRunnable = null;
        if (ribbonEventView != null && ribbonContentView != null) {
            ribbonEventView.animateToY(needAnim, targetY,
                            targetY == fingerLowBatteryTransY);
            ribbonContentView.animateToY(needAnim, targetY,
                            targetY == fingerLowBatteryTransY);
        }
    }

    private void storeShownWallpaperPath(
            WallpaperPreloader.PreloadedWallpaper cache, String originWallpaperPath) {
        // With scene paths on, stores the preloaded file path for items not from the app and the
        // original path for app items.
        if (Features.scenePathEnabled) {
            String path = !cache.fromApp ? cache.wallpaperPath : originWallpaperPath;
            magazineMgr.getWallpaperSource().putString("LOCKSCREEN_SCENE_SHOWN_WP_PATH", path);
        }
    }

    private void clearShownWallpaperPath() {
        // Clears the stored path when the carousel is off but the ribbon is shown.
        if (Features.scenePathEnabled) {
            magazineMgr.getWallpaperSource().putString("LOCKSCREEN_SCENE_SHOWN_WP_PATH", "");
        }
    }

    private void loadWidgetBitmap(LockscreenWidgetMgr lockscreenWidgetMgr) {
        // The widget bitmap is read on the worker and applied to the content view on the main
        // thread.
        Bitmap bitmap = lockscreenWidgetMgr.getCurrentBitmap();
        mainHandler.post(
                () -> setWidgetBitmap(bitmap));
    }

    private void setWidgetBitmap(Bitmap iconBitmap) {
        if (ribbonContentView != null) {
            ribbonContentView.setWidgetBitmap(iconBitmap);
        }
    }

    private void restoreCachedWp(WallpaperManager2 wallpaperHelper, WallpaperPreloader.PreloadedWallpaper cache) {
        // Target of the delayed post in setWpToView.
        setCacheToView(wallpaperHelper, cache);
    }

    private void updateRibbonLayout() {
        // Both views get the same ribbon size; the event view gets the navigation-dependent bottom
        // padding, and the content view a fixed content margin.
        RibbonUtil.applyRibbonMargins(ribbonEventView, ribbonSize, computeBottomPadding());
        RibbonUtil.applyRibbonMargins(ribbonContentView, ribbonSize, (int) context.getResources().getDimension(Dimens.ribbon_content_bottom_margin));
    }

    private void onRibbonClicked(WidgetBean widgetBean, Bundle data, String magazineUrl) {
        Log.d(
                TAG,
                "#mgz# "
                        + " onRibbonClicked, mNeedShowFirstArticleTips = "
                        + needShowFirstArticleTips
                        + ", widget="
                        + widgetBean);
        // Nothing happens without data. The first click ever rebinds content without the highlight
        // and persists that it happened; then a pending first-article tip is flagged, persisted
        // and rebound. The detail page opens and the click is recorded only with a non-empty URL
        // and power saving off.
        if (data == null) {
            Log.d(TAG, "#mgz# " + " onRibbonClicked data is null");
            return;
        }
        if (!firstClickDone) {
            // The third argument is false here, while setContentToView passes true while a first
            // click or a first-article tip is pending.
            Pair<Boolean, Boolean> bgAndWidget = ribbonContentView.bindContent(widgetBean, data, false);
            updateRibbonWidgetState(bgAndWidget.second);
            firstClickDone = true;
            LockscreenSettings.markFirstClickDone(context);
        }
        if (needShowFirstArticleTips) {
            // The flag goes into the same Bundle that startMagazineDetail receives below, so the
            // detail page sees it.
            data.putBoolean("needShowFirstArticleTips", true);
            SwitchUtil.setRibbonFirstContentShown(context, true);
            needShowFirstArticleTips = false;
            Pair<Boolean, Boolean> bgAndWidget = ribbonContentView.bindContent(widgetBean, data, false);
            updateRibbonWidgetState(bgAndWidget.second);
        } else {
            data.putBoolean("needShowFirstArticleTips", false);
        }

        if (TextUtils.isEmpty(magazineUrl)) {
             Logger.i(TAG, "onRibbonClicked magazineUrl is empty");
            return;
        }
        boolean isInPowerSaveMode = RibbonUtil.isPowerSaveMode(context);
         Logger.i(TAG, "mIsInPowerSaveMode = " + isInPowerSaveMode);
        if (!isInPowerSaveMode) {
            RibbonUtil.startMagazineDetail(context, data, twaLandPageSwitch);
            pvTracker.recordClick(magazineMgr.getDataLoader(), sessionId, data);
        }
    }

    private void onWidgetClicked(WidgetBean widget) {
         Logger.i(TAG, "onWidgetClicked widget=" + widget);
        boolean isInPowerSaveMode = RibbonUtil.isPowerSaveMode(context);
         Logger.i(TAG, "mIsInPowerSaveMode = " + isInPowerSaveMode);
        // Power saving blocks both the click record and the launch.
        if (!isInPowerSaveMode) {
            widgetTracker.recordWidgetClick(magazineMgr.getDataLoader(), widget);
            IntentLauncher.startWidgetActivityFromSysUi(
                    context, widget, UserUtil.getLockState());
        }
    }

    private void scheduleRibbonShow(int targetY, boolean animated) {
        // Only the latest request survives: an earlier pending show is removed. Animated shows
        // wait 500 ms, others are posted with no delay. Example: a battery change followed by a
        // screen-on within 500 ms gives one animation, to the Y computed at screen-on.
        if (pendingShowRunnable != null) {
            mainHandler.removeCallbacks(pendingShowRunnable);
        }
        pendingShowRunnable = () -> showRibbonAnimated(animated, targetY);
        mainHandler.postDelayed(pendingShowRunnable, animated ? 500 : 0);
    }

    private void setCacheToView(WallpaperManager2 wallpaperHelper, WallpaperPreloader.PreloadedWallpaper cache) {
        // Null or invalid caches are ignored. After the checks below, any exception in tracking,
        // reporting or view binding is caught and logged.
        if (cache == null || !cache.isValid()) {
            return;
        }
        // Online items without palette version 1 get their background RGB looked up by magazine
        // id; the version is raised only when a color is found, so a failed lookup runs again next
        // time.
        if (cache.bundle.getInt("paletteVersion") != 1
                && cache.bundle.getInt("type") == MgzWallpaper.TYPE_ONLINE) {
            String rgb = wallpaperHelper.findBgById(cache.bundle.getString("magazine_id"));
            if (!TextUtils.isEmpty(rgb)) {
                cache.bundle.putString("bgRgb", rgb);
                cache.bundle.putInt("paletteVersion", 1);
            }
        }
        Bundle data = cache.bundle;
        int type = data.getInt("type");
        String magazineId = data.getString("magazine_id");
        String widgetId = data.getString("wid");
        // The magazine id is preferred, and the widget id is used only when it is empty; id serves
        // only the log below.
        String id = !TextUtils.isEmpty(magazineId) ? magazineId : widgetId;
        String originWallpaperPath = data.getString("originWallpaperPath");
        String magazineUrl = data.getString("magazine_url");
        String wpSource = data.getString("source");
        String sourceReport = data.getString("sourceReport");
        String firebaseId = data.getString(OnlineWp.key_firebaseId);
        String originalUrl = data.getString("magazine_url_original");
         Logger.d(
                TAG,
                "setCacheToView id:"
                        + id
                        + " path:"
                        + cache.wallpaperPath
                        + " originPath:"
                        + originWallpaperPath);
        // Ribbon-only means carousel off and ribbon on: the wallpaper is left alone and only
        // ribbon content is bound. With both off, the shown path is neither stored nor cleared.
        boolean onlyShowRibbon = !carouselEnabled && ribbonSwitch;
        if (carouselEnabled) {
            worker.execute(
                    () -> storeShownWallpaperPath(cache, originWallpaperPath));
        } else if (onlyShowRibbon) {
            worker.execute(this::clearShownWallpaperPath);
        }
        if (onlyShowRibbon) {
            // The flag is set in cache.bundle itself, which bindContent receives in
            // setContentToView.
            data.putBoolean("only_enable_ribbon_switch", true);
        }
        try {
            // The current session ends before a new pending event is stored; ScreenReceiver sends
            // that event at the next screen-on.
            pvTracker.endSession(magazineMgr.getDataLoader(), sessionId);
            if (!cache.fromApp) {
                Log.d(TAG, "setPendingEvent");
                pvTracker.setPending(data, sessionId);
            }
            if (!cache.fromApp) {
                pvTracker.reportPv(magazineMgr.getDataLoader());

                // Online items send a page-view report when both id and source are present, and a
                // preload report when a URL is present, both through
                // magazineMgr.getRibbonController().
                if (type == MgzWallpaper.TYPE_ONLINE) {
                    if (!TextUtils.isEmpty(magazineId) && !TextUtils.isEmpty(wpSource)) {
                        Bundle ownData = new Bundle();
                        ownData.putString("meta_key_wp_id", magazineId);
                        ownData.putString("meta_key_wp_source", wpSource);
                        Logger.i(TAG, "DATA# notify wp pv source:" + wpSource + " id:" + magazineId);
                        magazineMgr.getRibbonController().report("id_wp_pv", ownData);
                    }
                    if (!TextUtils.isEmpty(magazineUrl)) {
                        Bundle ownData = new Bundle();
                        ownData.putString("meta_key_html_link", magazineUrl);
                        ownData.putString("meta_key_html_source", wpSource);
                        ownData.putString("meta_key_html_original_url", originalUrl);
                        magazineMgr.getRibbonController().report("id_preload_html", ownData);
                    }
                }
            }
            Logger.d(TAG, "setWpToView isOnlyShowRibbon:" + onlyShowRibbon);
            if (onlyShowRibbon) {
                setContentToView(cache);
            } else {
                lsHost.setWp(cache);
                setContentToView(cache);
            }

            // Under locationLayout the magazine manager is told that the lock wallpaper is now the
            // magazine type, even in ribbon-only mode.
            if (FeatureFlags.locationLayout) {
                Bundle bundle = new Bundle();
                bundle.putString("to_lock_wp_type", "magazine_wp");
                magazineMgr.notifyWpSwitchedOS145(bundle);
            }
        } catch (Throwable t) {
            Log.d(TAG, "setCacheToView", t);
        }
    }

    private void setContentToView(WallpaperPreloader.PreloadedWallpaper cache) {
        // Binds the current widget and the wallpaper data, then shows the ribbon if there is a
        // background and hides it otherwise. A widget show is recorded only when one was bound,
        // and the widget bitmap loads on the worker.
        if (ribbonContentView != null && ribbonEventView != null) {
            LockscreenWidgetMgr lockWidgetMgr = magazineMgr.getLockWidget();
            WidgetBean widget = lockWidgetMgr != null ? lockWidgetMgr.getCurrentWidget() : null;
             Logger.i(TAG, "setContentToView widget=" + widget);

            // 显示磁贴内容
            Pair<Boolean, Boolean> content =
                    ribbonContentView.bindContent(
                            widget, cache.bundle, !firstClickDone || needShowFirstArticleTips);
            boolean hasBg = content.first;
            boolean hasWidget = content.second;
            updateRibbonWidgetState(hasWidget);
            hasContent = hasBg;
             Logger.i(TAG, "setContentToView hasContent = " + hasContent + " hasWidget = "
                    + hasWidget);
            if (hasContent) {
                showRibbon(false);
            } else {
                hideRibbonViews(false);
            }

            if (hasWidget && widget != null) {
                widgetTracker.recordWidgetShow(widget);
            }

            if (widget != null) {
                worker.execute(
                        () -> loadWidgetBitmap(lockWidgetMgr));
            }
        }

        // Runs only until hostParent is set: the first ViewGroup parent of the host has its
        // background cleared once.
        if (hostParent == null && lsHost != null) {
            ViewParent viewParent = lsHost.getParent();
            if (viewParent instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) viewParent;
                parent.setBackground(null);
                hostParent = parent;

                Logger.i(
                        TAG,
                        "on screen off - host.setBackground(null) end."
                                + parent.getBackground());
            }
        }
    }

    /**
     * Non-null means the host parent's background has already been cleared.
     */
    private ViewGroup hostParent;

    private void postLayoutUpdate() {
        // Layout runs on the main thread, after any work already queued there.
        mainHandler.post(
                this::updateRibbonLayout);
    }

    private void checkParamsChanged() {
        if (context == null) {
            return;
        }
        // Compares RTL, navigation mode and orientation with the recorded values and posts a
        // layout update only when at least one differs; the new values become the baseline.
        boolean isRtl = ViewUtil.isRtl();
        boolean oldIsRtl = this.isRtl;
        boolean isGestureNav = ViewUtil.isGestureNav(context);
        boolean oldIsGestureNav = this.isGestureNav;
        int orientation = RibbonUtil.getOrientation(context.getResources().getConfiguration());
        int oldOrientation = this.orientation;
        Log.d(
                TAG,
                "#mgz# "
                        + " rtl:"
                        + isRtl
                        + " isGesture:"
                        + isGestureNav
                        + " orientation:"
                        + orientation);
        if (oldIsRtl != isRtl || oldIsGestureNav != isGestureNav || oldOrientation != orientation) {
            Log.d(TAG, "#mgz# " + " params changed");
            this.isRtl = isRtl;
            this.isGestureNav = isGestureNav;
            this.orientation = orientation;
            postLayoutUpdate();
        }
    }

    /**
     * Shows only when both a show was requested and content is bound. With fromHost false, it
     * reports the ribbon's distance from the host's bottom. Example: host height 2400 and ribbon
     * top 2200 give 200.
     */
    private void showRibbon(boolean fromHost) {
        if (requestShowRibbon && hasContent) {
            if (ribbonContentView != null && ribbonEventView != null) {
                ViewUtil.setVisibility(ribbonContentView, View.VISIBLE);
                ViewUtil.setVisibility(ribbonEventView, View.VISIBLE);
                ribbonContentView.showContent();

                if (!fromHost) {
                    int screenHeight = lsHost.getHeight();
                    int ribbonTop = (int) ribbonContentView.getY();
                    Logger.d(
                            TAG,
                            "showRibbon screen:"
                                    + screenHeight
                                    + " ribbonTop:"
                                    + ribbonTop);
                    magazineMgr.notifyRibbonYChanged(screenHeight - ribbonTop);
                }
            }
        }

        if (fromHost) {
            RibbonUtil.setRibbonShown(false);
        } else {
            RibbonUtil.setRibbonShown(false);
        }
    }

    private void updateRibbonWidgetState(boolean hasWidget) {
        // Callers reach this only when ribbonEventView exists: from clicks wired on it, or inside
        // setContentToView's null check.
        ribbonEventView.setWidgetShown(hasWidget);
    }

    // 判断Carousel开关状态决定是否去切换系统壁纸
    public void setWpToView(boolean preview) {
        magazineMgr.notifyWpSwitchedWithParams();
         Logger.d(
                TAG,
                "setWpToView mCarouselEnabled:"
                        + carouselEnabled
                        + "  mRibbonSwitch:"
                        + ribbonSwitch
                        + " mUnlocked:"
                        + userUnlocked
                        + " mRemoteProviderReady:"
                        + remoteProviderReady);

        // While the cached flag is false the unlock state is queried again; on unlock or in repair
        // mode the observer's changeSelf is called, and the observer exists only when receivers
        // are enabled.
        if (!userUnlocked) {
            userUnlocked = ((UserManager) context.getSystemService(Context.USER_SERVICE)).isUserUnlocked();
            boolean repairMode = UserUtil.isRepairMode(context);
             Logger.d(TAG, "setWpToView UserUtil.isRepairMode(viewCtx):" + repairMode);
            if (userUnlocked || repairMode) {
                if (carouselObserver != null) {
                    carouselObserver.changeSelf();
                }
            }
        }
        // Until the provider is ready nothing is shown; the switch query is queued unless already
        // queued, and a later call can proceed once it sets remoteProviderReady.
        if (!remoteProviderReady) {
            if (!worker.isQueued(updateCarouselSwitchTask)) {
                worker.execute(updateCarouselSwitchTask);
            }
            return;
        }
        // With both carousel and ribbon off, the method returns before the preview is cleared.
        if (!carouselEnabled && !ribbonSwitch) {
            return;
        }
        WallpaperManager2 wallpaperHelper = magazineMgr.getWallpaperHelper();
        WallpaperPreloader loader = wallpaperHelper.getPreloader();
        // A preview applies the preview cache at once; otherwise the next preloaded item is
        // applied after carouselDelayMs and a new load is requested.
        if (preview) {
            WallpaperPreloader.PreloadedWallpaper cache = loader.getPreviewCache();
            setCacheToView(wallpaperHelper, cache);
        } else {
            if (powerManager == null) {
                powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            }
            WallpaperPreloader.PreloadedWallpaper item = loader != null ? loader.takeNext() : null;
            // If the loader has no next item, nothing is posted and the current wallpaper stays.
            if (item != null) {
                mainHandler.postDelayed(
                        () -> restoreCachedWp(wallpaperHelper, item),
                        carouselDelayMs);
            }
            wallpaperHelper.loadWithCache(false, null);
        }
        if (loader != null) {
            loader.clearPreview();
        }
    }

    public boolean isRibbonClickable() {
        // Clickable when the host requested the ribbon (with the feature on) or the last screen
        // event was screen on or off, and never while the control view shows. Example: after
        // USER_PRESENT with requestShowRibbon false, it returns false.
        boolean isLockScreen = (screenState == SCREEN_ON || screenState == SCREEN_OFF);
        boolean lsRequestShowRibbon = requestShowRibbon && Features.ribbonEnabled;
        boolean isControlViewShown = ribbonEventView != null && ribbonEventView.isControlViewShown();
        boolean clickable = (lsRequestShowRibbon || isLockScreen) && !isControlViewShown;
        Log.d(
                TAG,
                "#mgz# "
                        + " isRibbonClickable clickable:"
                        + clickable
                        + " lsRequestShowRibbon:"
                        + lsRequestShowRibbon
                        + " isLockscreen:"
                        + isLockScreen
                        + " isControlViewShown:"
                        + isControlViewShown);
        return clickable;
    }

    public void openWebView(Context context) {
        Logger.i(TAG, "toWebView");
        RibbonUtil.openWebPage(context);
    }

    /**
     * Last level from a battery broadcast, read by computeRibbonTargetTransY; 0 before the first
     * broadcast or when the extra is missing.
     */
    private int mBatteryLevel;

    /**
     * Every broadcast is handled on mainHandler, so screenState, sessionId and the battery fields
     * change only on the main thread.
     */
    private class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d(TAG, "onReceive");
            mainHandler.post(
                    () -> handleIntent(intent));
        }

        private void handleIntent(Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                Logger.i(TAG, "ACTION_SCREEN_ON");
                screenState = SCREEN_ON;
                // A new session starts, and any page-view event left pending by setCacheToView is
                // sent with the session id stored alongside it.
                sessionId = "" + System.currentTimeMillis();
                pvTracker.startSession(magazineMgr.getDataLoader(), sessionId);

                Pair<Bundle, String> event = pvTracker.takePending();
                if (event != null) {
                    pvTracker.clearPending();
                    pvTracker.sendPending(magazineMgr.getDataLoader(), event.second, event.first);
                }
                // With the ribbon on, a pending widget event is sent, layout parameters are
                // checked again and an animated show at a freshly computed Y is scheduled.
                if (Features.ribbonEnabled) {
                    WidgetBean widget = widgetTracker.takePending();
                    if (widget != null) {
                        widgetTracker.clearPending();
                        widgetTracker.sendPending(magazineMgr.getDataLoader(), widget);
                    }
                    checkParamsChanged();
                    scheduleRibbonShow(computeRibbonTargetTransY(), true);
                }
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                Logger.i(TAG, "LOCKSCREEN_OFF");
                screenState = SCREEN_OFF;
                // Screen off and user present both end the current session; only screen off checks
                // the layout parameters again.
                pvTracker.endSession(magazineMgr.getDataLoader(), sessionId);
                if (Features.ribbonEnabled) {
                    checkParamsChanged();
                }
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                screenState = USER_PRESENT;
                pvTracker.endSession(magazineMgr.getDataLoader(), sessionId);
            } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                if (!Features.ribbonEnabled) {
                    return;
                }
                // A missing status defaults to charging, and a missing level to 0.
                int batteryStatus =
                        intent.getIntExtra(
                                BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
                mBatteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                 Logger.i(
                        TAG,
                        "ACTION_BATTERY_CHANGED batteryStatus: "
                                + intent.getIntExtra(
                                BatteryManager.EXTRA_LEVEL, 0)
                                + "---batteryStatus: "
                                + batteryStatus);
                // Charging turns battery tips on and discharging turns them off, each rescheduling
                // the ribbon only when the state flips. Full reschedules only while tips are on,
                // without changing them, and other statuses are ignored.
                if (batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
                    if (!batteryTipsShow) {
                        Logger.i(TAG, "power in or battery low");
                        batteryTipsShow = true;
                        scheduleRibbonShow(computeRibbonTargetTransY(), true);
                    }
                } else if (batteryStatus == BatteryManager.BATTERY_STATUS_DISCHARGING) {
                    if (batteryTipsShow) {
                        Logger.i(TAG, "power out");
                        batteryTipsShow = false;
                        scheduleRibbonShow(computeRibbonTargetTransY(), true);
                    }
                } else if (batteryStatus == BatteryManager.BATTERY_STATUS_FULL) {
                    if (batteryTipsShow) {
                        Logger.i(TAG, "BATTERY_STATUS_FULL");
                        scheduleRibbonShow(computeRibbonTargetTransY(), true);
                    }
                }
            }
        }
    }

    public void release() {
        // The observer and receiver stop before the host is destroyed, then pending main-thread
        // posts are dropped and the worker shuts down.
        if (carouselObserver != null) {
            carouselObserver.release();
        }
        RibbonUtil.unregisterReceiver(context, screenReceiver);
        if (lsHost != null) {
            ViewParent p = lsHost.getParent();
            if (p instanceof ViewGroup) {
                ((ViewGroup) p).setBackground(null);
            }
            lsHost.destroy();
        }

        mainHandler.removeCallbacksAndMessages(null);
        worker.shutdown();
    }

    /**
     * Same switch query as CarouselChangeTask, queued by setWpToView while remoteProviderReady is
     * false. On the main thread it resolves enabled and ready and persists the carousel flag,
     * saving false whenever the provider is not ready; it loads no wallpaper.
     */
    private final Runnable updateCarouselSwitchTask = new Runnable() {
        @Override
        public void run() {
            Logger.d(TAG, "mUpdateCarouselSwitch check carousel");
            boolean success = false;
            boolean isCarouselEnabled = false;
            try {
                boolean defaultEnabled = !LockscreenSettings.isGooglePlayLserviceEnabled(context);
                isCarouselEnabled = magazineMgr.getWallpaperSource().queryBoolean("mgz_lockscreen_carousel_enabled", defaultEnabled);
                needShowFirstArticleTips = SwitchUtil.shouldShowRibbonFirstContent(context);
                ribbonSwitch = SwitchUtil.isRibbonFunctionEnabled(context);
                twaLandPageSwitch = SwitchUtil.isTwaLandPageEnabled(context);
                RibbonUtil.setShowRibbonTips(!isCarouselEnabled && ribbonSwitch);
                Logger.i(TAG, "mNeedShowFirstArticleTips:"
                        + needShowFirstArticleTips
                        + " mRibbonSwitch:" + ribbonSwitch
                        + " carouselEnabled:" + isCarouselEnabled
                        + " mTwaLandPageSwitch:" + twaLandPageSwitch);
                success = true;
            } catch (Exception ignored) {
            }
            mainHandler.post(new CarouselStateRunnable(isCarouselEnabled, success) {
                @Override
                public void run() {
                    Pair<Boolean, Boolean> enableAndReady = resolve();
                    carouselEnabled = enableAndReady.first;
                    remoteProviderReady = enableAndReady.second;
                    if (remoteProviderReady) {
                        LockscreenSettings.setCarouselEnabled(context, carouselEnabled);
                    } else {
                        LockscreenSettings.setCarouselEnabled(context, false);
                    }
                    Logger.d(TAG, "mUpdateCarouselSwitch check carousel ok mCarouselEnabled:"
                            + carouselEnabled
                            + " mRemoteProviderReady:" + remoteProviderReady);
                }
            });
        }
    };

    public void requestShowRibbonState(boolean show) {
        Logger.d(TAG, "requestShowRibbon:" + show);
        // Host requests keep hasContent, so a hide and a later show bring the ribbon back only if
        // content was bound; showRibbon(true) reports no Y.
        requestShowRibbon = show;
        if (show) {
            showRibbon(true);
        } else {
            hideRibbonViews(true);
        }
    }
}
