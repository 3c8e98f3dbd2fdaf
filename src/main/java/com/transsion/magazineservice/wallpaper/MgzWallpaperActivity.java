/*
 * Shows a full-screen, horizontally paged list of magazine wallpapers over the lock screen and
 * ties its lifecycle to data loading, preview, onboarding overlays and analytics. CreativeMgr
 * supplies wallpaper pairs, updateWpList merges them into MainAdapter, and onItemAttached runs as
 * pages attach and detach. onItemAttached decides which page has settled, and that page drives
 * preview scheduling, focus mode, show beacons and paging-triggered refresh requests. Once the
 * list holds an online wallpaper, showWelcomeOrBack picks between the welcome fragment, the
 * service layer and the lock bar. Shared bookkeeping such as shownIds, imageShowMap and the slide
 * flags is cleared on new intents, stop or list refresh, so counting restarts per visit.
 */
package com.transsion.magazineservice.wallpaper;

import webpage.ConfirmDialogHelper;
import guide.GuideHelper;
import guide.IdleTimer;
import image.ImageLoader;
import guide.UrlKeys;
import guide.WpTransition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import anim.AnimatorHelper;
import anim.Interpolators;
import anim.SettingsIconAnimator;

import app.AppContextHolder;

import callback.WelcomeCallback;

import lockscreen.magazine.UiFilter;

import app.dialog.UpdateDialog;

import exit.DestroyHelper;
import exit.ExitHelper;

import util.FeatureFlags;

import launch.FeatureSupport;
import wps.util.IntentLauncher;
import wps.util.UrlUtils;

import log.Logger;

import menu.MenuPopup;

import opener.AppOpener;
import opener.ClickGuard;

import registry.WallpaperRegistry;

import snap.TouchHelper;
import snap.WpSnapHelper;

import source.WpSourceFactory;

import prefs.DateFormatter;
import prefs.PreferenceStore;

import app.lockscreen.util.SwitchUtil;

import tracking.EventTracker;
import tracking.EventTracker2;
import tracking.UserEventTracker;

import com.transsion.brandstyle.BaseActivity;
import com.transsion.brandstyle.BrandTheme;
import com.transsion.jsonMapping.bean.SourceKey;
import com.transsion.lockscreen.common.bean.BeaconBean;
import com.transsion.lockscreen.common.bean.MgzWallpaper;
import com.transsion.lockscreen.widget.WidgetBean;
import com.transsion.lockscreen.widget.WidgetReporter;
import com.transsion.lockscreen.wps.online.bean.OnlineWp;
import com.transsion.magazineservice.config.ChannelUtil;
import com.transsion.magazineservice.config.SourceTrackUtil;
import com.transsion.magazineservice.creative.CreativeMgr;
import com.transsion.magazineservice.creative.OnlineSyncManager;
import com.transsion.magazineservice.creative.TaskScheduler;
import com.transsion.magazineservice.creative.WallpaperCleanManager;
import com.transsion.magazineservice.hios.R;
import com.transsion.magazineservice.service.PreviewService;
import com.transsion.magazineservice.settings.MgzSettingsActivity;
import com.transsion.magazineservice.settings.sysuicompat.SwipeLeftSwitchMgr;
import com.transsion.magazineservice.wallpaper.view.EnterAnimImgView;
import com.transsion.magazineservice.wallpaper.view.OpenLockBottomBar;
import com.transsion.magazineservice.wallpaper.view.OpenServiceLayer;
import com.transsion.magazineservice.wallpaper.view.ScreenStateLayoutView;
import com.transsion.magazineservice.wallpaper.view.recycler.MRecycleView;
import com.transsion.webviewlibrary.cache.PreloadData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;

import beacon.ShowBeaconTask;

import app.lockscreen.magazine.MagazineViewHolder;

import webcache.WebPreCache;

import window.WindowUtils;

import wpstate.WallpaperState;

import app.magazine.MainAdapter;

import welcome.WelcomeFragment;

public class MgzWallpaperActivity extends BaseActivity {
    private static final String LOG_TAG = "MgzWallpaperActivity";

    /**
     * Built with reportHotImages as its callback; reportWidgetClick feeds it widget clicks and
     * onStop flushes it.
     */
    private final WidgetReporter widgetReporter = new WidgetReporter(false, this::reportHotImages);
    private EnterAnimImgView enterAnimView;
    private RelativeLayout topBar;
    private View topShadow;
    private ImageView settingsIcon;
    private View privacyView;       // fragment_privacy 容器
    private ScreenStateLayoutView screenStateLayout;
    private ViewStub lockBarStub;
    private ViewStub serviceLayerStub;
    private MRecycleView recyclerView;

    private OpenLockBottomBar lockBar;
    private OpenServiceLayer serviceLayer;
    private UpdateDialog updateDialog;
    private GuideHelper guideHelper;
    private IdleTimer idleTimer;
    private WpTransition wpTransition;
    private MenuPopup menuPopup;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity,
     * which is the main thread. onStop removes every callback pending on it.
     */
    private final Handler handler = new Handler();
    /**
     * The bar runnables are kept as fields so that a pending hide can be found with hasCallbacks
     * and cancelled before another show or hide is posted.
     */
    private final Runnable showBarRunner = this::showSystemBar;
    private final Runnable hideBarRunner = this::hideSystemBar;
    private final TouchHelper touchHelper = new TouchHelper();
    /**
     * -1 marks the bar height as not yet read; getBarHeight fills it on first use.
     */
    private int cachedBarHeight = -1;
    /**
     * Read once when the instance is built; onItemAttached sets it to true and persists it the
     * first time any page attaches.
     */
    private boolean hasShownTips =
            PreferenceStore.getInstance().getBoolean("has_shown_article_tips", false);
    /**
     * Fixed at construction: true only if tips had never been shown before this instance. When
     * onStop sees both tipsPending and hasShownTips true, tips appeared during this instance and
     * are hidden.
     */
    private final boolean tipsPending = !hasShownTips;
    private WidgetBean currentWidget;
    protected final boolean isSupported = FeatureSupport.isSupported();
    /**
     * Ad session id of the latest show-start beacons. reportWallpaperHidden posts the show-end
     * beacons under the same id; it stays empty until the first start beacons post.
     */
    private String adSourceId = "";
    private MgzWallpaper currentWallpaper;
    /**
     * Keys built as wallpaper id plus itemId whose show events were already sent;
     * reportWallpaperShown skips these unless the wallpaper is a restricted type.
     */
    private List shownIds;
    /**
     * Keys, id plus itemId, whose show-end beacons were already posted, so each page posts them at
     * most once until cleared.
     */
    private List shownFbIds;
    /**
     * Maps a source name to the ids shown under it, batched into one image_show_mag event; flushed
     * at 10 entries in total or on stop.
     */
    private Map imageShowMap;
    /**
     * Passed to settings as mIsStartSetting; false for the first launch and true afterwards, until
     * a new intent or destroy resets it.
     */
    private boolean startedSettings = false;
    /**
     * Set by the resume hook. The screen-off callback closes the activity only while it is set and
     * clears it, and the back and exit paths clear it too, so the close runs at most once per
     * resume.
     */
    private boolean resumePending;
    /**
     * Marks that the next onResume follows onNewIntent, so focus mode is reapplied to a fullscreen
     * page once.
     */
    private boolean fromNewIntent = false;
    private ValueAnimator fadeAnimator;
    /**
     * Adapter position of the last attached page; -1 until the first attach or detach callback,
     * which also sets firstShowPosition.
     */
    private int attachedPosition = -1;
    /**
     * Position treated as the first page of this visit; getPostPosition and the slide request both
     * measure from it.
     */
    private int firstShowPosition;
    private long startTime;
    /**
     * requestedSlide stops a second slide-triggered refresh for the same list, and
     * slideLimitReached records that today's update cap was hit. resetPostFlags clears both.
     */
    private boolean requestedSlide = false;
    private boolean slideLimitReached = false;
    /**
     * Tracks window focus so that schedulePreview can defer the preview until focus arrives.
     */
    private boolean windowFocused = false;
    /**
     * Holds at most one deferred preview. A later schedulePreview replaces it, and
     * onWindowFocusChanged runs it once and clears it.
     */
    private Consumer pendingContextAction;
    private int uiMode = Configuration.UI_MODE_NIGHT_UNDEFINED;
    private MainAdapter adapter;
    private LinearLayoutManager layoutManager;
    private CreativeMgr.Callback creativeListener;
    /**
     * elapsedRealtime at onStart, used for the ms_dur duration that onStop reports.
     */
    private long visibleSince;
    private final Runnable clearPreviewRunner = this::clearPreview;
    /**
     * elapsedRealtime of the last refresh triggered by hiding a wallpaper. It starts at 0, so a
     * hide can trigger a refresh as soon as uptime exceeds the interval.
     */
    private long lastRequestTime = 0;
    /**
     * Minimum gap between those refreshes: 2 * 60 * 1000 = 120000 ms, two minutes.
     */
    private final long requestInterval = 2 * 60 * 1000;
    private final Runnable checkLockBarRunner = this::checkLockBar;

    public MgzWallpaperActivity() {
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Restarts the idle timer at the end of each gesture, on an up or a cancel, rather than on
        // every move event.
        if (idleTimer != null && (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL)) {
            idleTimer.reset();
        }
        return super.dispatchTouchEvent(ev);
    }


    public void goBack(View view) {
        // Clearing the shown keys lets the same wallpapers report again on the next visit.
        // Clearing resumePending keeps the screen-off callback from running a second close.
        shownIds.clear();
        shownFbIds.clear();
        resumePending = false;
        ExitHelper.exit(this);
    }

    public void goSetting(View view) {
        // startedSettings is sent before it is set, so the first launch carries false and later
        // ones carry true.
        Intent intent = new Intent(this, MgzSettingsActivity.class);
        intent.putExtra("from", "MgzWallpaperActivity");
        intent.putExtra("mIsStartSetting", startedSettings);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startedSettings = true;
        startActivity(intent);
    }

    /**
     * Shows the system bars at once on create or new intent; handlePendingActionOnResume hides
     * them again after a delay.
     */
    @Override
    public void handleActionOnCreateOrOnNewIntent(boolean isNewIntent) {
        super.handleActionOnCreateOrOnNewIntent(isNewIntent);
        // A hide still pending from the resume hook is cancelled first; otherwise it could hide
        // the bars this call shows.
        if (handler.hasCallbacks(hideBarRunner)) {
            handler.removeCallbacks(hideBarRunner);
        }
        showBarRunner.run();

        ThreadPools.mainHandler.postDelayed(() -> {
            reportUserSources();
        }, 1000);

        // Every create or new intent also runs the update check and schedules the request tasks.
        requestBeans();
    }

    /**
     * The update check is skipped while a dialog exists or the service layer shows. The channel
     * list is fetched only when none is stored under mgz_channel_list.
     */
    private void requestBeans() {
        startUpdateCheck();
        TaskScheduler.getInstance().scheduleTask(TaskScheduler.TaskTag.TAG_REQUEST_INTERVAL);
        TaskScheduler.getInstance().scheduleTask(TaskScheduler.TaskTag.TAG_REQUEST_CONFIG_BEAN);
        if (TextUtils.isEmpty(PreferenceStore.getInstance().getString("mgz_channel_list", ""))) {
            ChannelUtil.getInstance().fetchChannels();
        }
    }

    @Override
    public void handlePendingActionOnResume() {
        super.handlePendingActionOnResume();
        // Arms the screen-off close set up in setScreenState.
        resumePending = true;

        // On S (API 31) and later, the bars shown at create or new intent are hidden again after
        // 600 ms, or after 1200 ms on large screens. Any hide already pending is replaced.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            long postTime = WindowUtils.isLargeScreen(this) ? 1200 : 600;
            if (handler.hasCallbacks(hideBarRunner)) {
                handler.removeCallbacks(hideBarRunner);
            }
            handler.postDelayed(hideBarRunner, postTime);
        }

        // The entry animation plays only when the carousel pref is on, no wallpaper is set and
        // swipe-left is enabled. The carousel pref defaults to true exactly when no wallpaper is
        // set.
        if (FeatureFlags.enabled) {
            boolean wpSet = WallpaperState.getInstance().isSet(this);
            boolean carouselEnabled = PreferenceStore.getInstance().getBoolean("mgz_lockscreen_carousel_enabled", !wpSet);
            boolean isMgzSceneOpened = PreferenceStore.isSwipeLeftEnabled();
            Logger.debug(LOG_TAG, "handlePendingActionOnResume carouselEnabled:" + carouselEnabled + " magazine:" + !wpSet + " isMgzSceneOpened :" + isMgzSceneOpened);
            if (carouselEnabled && !wpSet && isMgzSceneOpened) {
                enterAnimView.play();
            }
        }
    }

    /**
     * Must run before setScreenState and initRecyclerView, which both use the views looked up
     * here.
     */
    private void initView() {
        enterAnimView = findViewById(R.id.lockscreen_img);
        screenStateLayout = findViewById(R.id.main_layout);
        privacyView = findViewById(R.id.fragment_privacy);
        topBar = findViewById(R.id.top_bar);
        topShadow = findViewById(R.id.view_top_shadow);
        settingsIcon = findViewById(R.id.sp_setting);
        lockBarStub = findViewById(R.id.view_stub_open_lock_bar);
        serviceLayerStub = findViewById(R.id.view_stub_open_service_layer);
        recyclerView = findViewById(R.id.recycler_view);
        screenStateLayout.setImmersive(true);
    }

    /**
     * Does nothing for wallpapers that are not OnlineWp.
     */
    public void goExplore(MgzWallpaper wallpaper) {
        if (wallpaper instanceof OnlineWp bean) {
            Logger.debug(LOG_TAG, "goExplore = " + bean.getMagazine_url());
            String source = wallpaper.getSource();
            String sourceReport = wallpaper.getSourceReport();
            String firebaseId = bean.getFirebaseId();

            // A non-empty report source replaces the raw source in every event below and as the
            // imageShowMap key.
            if (!TextUtils.isEmpty(sourceReport)) {
                source = sourceReport;
            }
            EventTracker.trackWithParams(2508,
                    "artical_click_mag",
                    "ID", wallpaper.getId(),
                    "SOURCE", source,
                    "TYPE", "2",
                    "tappable_title", SwitchUtil.getLockscreenStatus(AppContextHolder.getContext())
            );

            EventTracker2.track("artical_click_mag_fb", null);
            EventTracker2.track("artical_click_iner_mag_fb", null);
            if (!TextUtils.isEmpty(source)) {
                EventTracker2.track("artical_click_mag_fb_" + source, null);
                EventTracker2.track("artical_click_iner_mag_fb_" + source, null);
            }
            if (!TextUtils.isEmpty(source) && !TextUtils.isEmpty(firebaseId)) {
                EventTracker2.track("artical_click_mag_fb_" + source + "_" + firebaseId, null);
                EventTracker2.track("artical_click_iner_mag_fb_" + source + "_" + firebaseId, null);
            }
            // Adds an empty id list for the source, so the next image_show_mag event lists the
            // source even when none of its images was counted.
            if (!imageShowMap.containsKey(source)) {
                imageShowMap.put(source, new ArrayList());
            }
            getGuideHelper().completeGuide(3);
            boolean twaLandEnabled = SwitchUtil.isTwaLandPageEnabled(this);
            List articleDeepLinks = bean.getDeepLinks();
            String resolvableLink = UrlUtils.firstResolvableLink(this, articleDeepLinks);
            // The keyguard must be dismissed when the TWA landing page is on or the first
            // resolvable deep link is local. Otherwise the explore activity opens at once with
            // that link.
            boolean needUnlock = twaLandEnabled || UrlUtils.isLocalLink(resolvableLink);
            Logger.debug(LOG_TAG, "goExplore twaEnabled:" + twaLandEnabled + ", toUnlock:" + needUnlock);
            if (needUnlock) {
                ConfirmDialogHelper.confirm(this, new ConfirmDialogHelper.Callback() {
                    @Override
                    public void onCancel() {
                        Logger.debug(LOG_TAG, "dismissKeyguard cancel");
                        EventTracker.trackWithParams(2508, "unlock_status_statistics",
                                "type", "2",
                                "status", "fail"
                        );
                    }

                    @Override
                    public void onConfirm() {
                        Logger.debug(LOG_TAG, "dismissKeyguard suc");
                        // AppOpener is tried first; if it fails, the explore activity opens with a
                        // null link instead.
                        boolean success = AppOpener.openArticle(MgzWallpaperActivity.this, twaLandEnabled, articleDeepLinks, bean.getMagazine_url(), bean, getPostPosition());
                        if (!success) {
                            IntentLauncher.startExploreActivity(MgzWallpaperActivity.this, getPostPosition(), bean, null);
                        }
                        EventTracker.trackWithParams(2508, "unlock_status_statistics",
                                "type", "2",
                                "status", "success"
                        );
                    }
                });
            } else {
                IntentLauncher.startExploreActivity(this, getPostPosition(), bean, resolvableLink);
            }
        }
    }

    /**
     * The 300 ms alpha fade of the welcome container is built once and reused. Its end listener
     * removes the welcome fragment, so every run ends in hideWelcomeFragment.
     */
    public void fadeOutWelcome() {
        if (fadeAnimator == null) {
            fadeAnimator = AnimatorHelper.createAnimator(300,
                    new AnimatorHelper.PropertyAnim(privacyView, View.ALPHA, 1f, 0f, 0f, 300f, Interpolators.DEFAULT)
            );
            fadeAnimator.addListener(
                    new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            hideWelcomeFragment();
                        }
                    }
            );
        }
        fadeAnimator.start();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Logger.debug(LOG_TAG, "onAttachedToWindow");
    }

    @Override
    public void onBackPressed() {
        // A back press counts as activity for the idle timer, as touches do.
        if (idleTimer != null) {
            idleTimer.reset();
        }

        // A back press while the update dialog shows only closes it. A later press exits.
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.dismiss();
            updateDialog = null;
            return;
        }
        // resumePending is cleared before exiting so the screen-off callback cannot start a second
        // close.
        resumePending = false;
        ExitHelper.exit(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.debug(LOG_TAG, "onConfigurationChanged:" + newConfig.uiMode);
        // Only the stored uiMode is updated; no view is refreshed here.
        boolean changed = uiMode != newConfig.uiMode;
        if (changed) {
            uiMode = newConfig.uiMode;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CreativeMgr.getInstance().loadCachedWps();
        // The theme is applied before super.onCreate and setContentView, because an activity's
        // theme has to be set before its views are inflated.
        BrandTheme.apply(this,
                R.style.AppThemeHIOS_EnjoyWp,
                R.style.AppThemeXOS_EnjoyWp,
                R.style.AppThemeITEL_EnjoyWp,
                false);
        super.onCreate(savedInstanceState);
        PreviewService.attach(this);
        Logger.info(LOG_TAG, "onCreate");
        // The idle timer is started in onResume and stopped in onStop and onDestroy.
        idleTimer = new IdleTimer(getWindow(), 30000, LOG_TAG);
        // WallpaperCleanManager stays disabled while this activity exists; onDestroy enables it
        // again.
        WallpaperCleanManager.cleanEnable = false;
        ImageLoader.init();
        WebPreCache.init(this);
        setContentView(R.layout.main_wallpaper_layout);
        // Views are looked up before setScreenState and initRecyclerView use them.
        initView();
        setScreenState();
        initRecyclerView();
        // Seeds uiMode so the first onConfigurationChanged compares against the real starting
        // mode.
        uiMode = getResources().getConfiguration().uiMode;
        // The cached list is rendered at once. The listener fetches a fresh list whenever
        // CreativeMgr signals a change; the list arrives off the main thread.
        updateWpList(CreativeMgr.getInstance().obtainDataSync());
        // The listener hops back to the UI thread with runOnUiThread before touching the adapter.
        creativeListener = () -> {
            Logger.debug(LOG_TAG, "creativeList callback return");
            CreativeMgr.getInstance().obtainDataAsync(pair -> runOnUiThread(() -> onWallpaperListUpdated(pair)));
        };
        CreativeMgr.getInstance().addCallback(creativeListener);
        // A new start time also becomes the tracking session id and is broadcast along with the
        // next guide time.
        saveStartTime();
        checkWallpaperSet();
        postChannelTag();
    }

    /**
     * Called from the show beacon task; posts the show-start beacons under a fresh ad session id.
     */
    public static void postShowBeacons(MgzWallpaperActivity activity, String id, List beacons, String position, String groupId) {
        activity.postStartBeacons(id, beacons, position, groupId);
    }

    private void postStartBeacons(String id, List beacons, String position, String groupId) {
        // Each call creates a new session id: "AD_" followed by the 32 hex digits of a random UUID
        // with its dashes removed. reportWallpaperHidden later posts end beacons under whichever
        // id is current.
        adSourceId = "AD_" + UUID.randomUUID().toString().replace("-", "");
        SourceTrackUtil.postBeacons(adSourceId, id, beacons, position, true, groupId);
    }

    private void initRecyclerView() {
        // The three bookkeeping collections are created on the first call and cleared, not
        // replaced, on later calls.
        if (shownIds == null) {
            shownIds = new ArrayList();
        } else {
            shownIds.clear();
        }
        if (imageShowMap == null) {
            imageShowMap = new HashMap(16);
        } else {
            imageShowMap.clear();
        }
        if (shownFbIds == null) {
            shownFbIds = new ArrayList();
        } else {
            shownFbIds.clear();
        }
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        adapter = new MainAdapter(this, layoutManager);
        WpSnapHelper snapHelper = new WpSnapHelper();
        snapHelper.setSnapListener(touchHelper::onSnap);
        // The fling listener is cleared first because SnapHelper.attachToRecyclerView throws
        // IllegalStateException when an OnFlingListener is already set.
        recyclerView.setOnFlingListener(null);
        snapHelper.attachToRecyclerView(recyclerView);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemViewCacheSize(2);
        recyclerView.setGuideAnimatorWrapper(getGuideHelper());
        screenStateLayout.setBackground(null);
        // Widget, attach/detach and item callbacks all route back into this activity, which links
        // paging to the reporting below.
        adapter.setWidgetListener(this::reportWidgetClick);
        adapter.setWindowListener(this::onItemAttached);
        adapter.setItemListener(new MainAdapter.ItemActionListener() {

            // Like flips the wallpaper's temporary like state. Hide marks it not shown, removes it
            // from the adapter and may request more wallpapers. Any other item id does nothing.
            private void onMenuItemClick(String source, String id, MgzWallpaper wallpaper, ImageView view, int itemId) {
                if (itemId != R.id.hide) {
                    if (itemId == R.id.like) {
                        CreativeMgr.getInstance().updateLikeState(source, id, !wallpaper.tmpLikeState);
                    }
                } else {
                    CreativeMgr.getInstance().updateShowState(source, id, false);
                    if (adapter != null) {
                        adapter.removeWallpaper(wallpaper);
                        long now = SystemClock.elapsedRealtime();
                        int count = adapter.getWallpaperCount();
                        // A refresh is requested when fewer than 10 remain and at least two
                        // minutes have passed since the last one. For example, 9 left and 150000
                        // ms since the last request schedules one and resets lastRequestTime,
                        // while 9 left after 60000 ms does not.
                        if (count < 10 && now - lastRequestTime >= requestInterval) {
                            lastRequestTime = now;
                            TaskScheduler.getInstance().scheduleTask(TaskScheduler.TaskTag.TAG_REQUEST_BEAN_NOW);
                        }
                        // the list ran empty: fetch the creatives again
                        if (count <= 0) {
                            CreativeMgr.getInstance().obtainDataAsync(pair -> runOnUiThread(() -> updateWpList(pair)));
                        }
                    }
                }
            }

            @Override
            public void onDiscoverClick(MagazineViewHolder holder) {
                Logger.debug(LOG_TAG, "onItemBtnClick");
                goExplore(holder.wallpaper);
                // Hides this page's tips once the article flow has started.
                holder.setTipsVisible(false);
            }

            @Override
            public void onWidgetClick(MagazineViewHolder holder, WidgetBean bean) {
                Logger.debug(LOG_TAG, "onWidgetClick widgetBean=" + bean);
                IntentLauncher.startWidgetActivity(MgzWallpaperActivity.this, bean);
                EventTracker2.track("artical_click_mag_fb_widget", null);
                EventTracker2.track("artical_click_iner_mag_fb_widget", null);
                EventTracker.trackWithParams(2508, "artical_click_mag",
                        "ID", bean.getTraceId(),
                        "SOURCE", bean.getSourceName(),
                        "TYPE", "2",
                        "tappable_title", SwitchUtil.getLockscreenStatus(AppContextHolder.getContext()));
            }

            @Override
            public void onMenuClick(MagazineViewHolder holder, View view) {
                MgzWallpaper wallpaper = holder.wallpaper;
                String source = wallpaper.getSource();
                String id = wallpaper.getId();
                Logger.debug(LOG_TAG, "onMenuBtnClick clicked layout:" + holder.getLayoutPosition() + " adapterPos:"
                        + holder.getBindingAdapterPosition());
                // A fresh popup replaces the stored one; onPause dismisses whichever is current.
                menuPopup = new MenuPopup(screenStateLayout.getContext(), wallpaper,
                        (anchor, itemId) -> onMenuItemClick(source, id, wallpaper, anchor, itemId));
                menuPopup.setParent(screenStateLayout).setAnchor(view).show();
            }

            @Override
            public void onImageClick(MagazineViewHolder holder) {
                Logger.debug(LOG_TAG, "onItemImgClick");
                // Focus mode toggles only when a single page is attached, that is, when no swipe
                // is under way.
                if (adapter.getAttachedHolders().size() == 1) {
                    getWpTransition().toggleFocusMode(holder, topBar, topShadow);
                }
            }
        });
    }

    /**
     * Runs on the UI thread; returns early once onDestroy has released the adapter and layout
     * manager.
     */
    private void onWallpaperListUpdated(Pair pair) {
        List<MgzWallpaper> normal = (List<MgzWallpaper>) pair.first;
        List<MgzWallpaper> direct = (List<MgzWallpaper>) pair.second;
        MainAdapter targetAdapter = adapter;
        LinearLayoutManager targetLayoutManager = layoutManager;
        if (targetAdapter == null || targetLayoutManager == null) {
            return;
        }
        boolean oldWp = targetAdapter.getList().stream().anyMatch(MgzWallpaperActivity::isDirectSourceWp);
        boolean newWp = normal.stream().anyMatch(MgzWallpaperActivity::hasDirectSourceWp);
        Logger.debug(LOG_TAG, "obtainDataAsync callback hasOldDefaultWp:" + oldWp + " hasNewDefaultWp:" + newWp);
        // A full rebuild happens only when the presence of a direct-source wallpaper (source type
        // 2) differs between the current list and the new normal list. For example, the old list
        // has one and the new has none. Otherwise applyBuiltinChange merges the change in place.
        if (oldWp ^ newWp) {
            updateWpList(pair);
            targetAdapter.notifyDataSetChanged();
        } else {
            targetAdapter.applyBuiltinChange(normal, direct, false);
        }
        // Any online wallpaper in the new list starts the welcome or tips flow.
        boolean onlineWallpaperFound = normal.stream().anyMatch(MgzWallpaperActivity::isOnlineWp);
        if (onlineWallpaperFound) {
            showWelcomeOrBack();
        }
    }

    /**
     * Source type 2 marks a direct-source wallpaper; hasDirectSourceWp below applies the same test
     * to the incoming list.
     */
    private static boolean isDirectSourceWp(MgzWallpaper wallpaper) {
        return wallpaper instanceof OnlineWp && ((OnlineWp) wallpaper).getSourceType() == 2;
    }

    private static boolean hasDirectSourceWp(MgzWallpaper wallpaper) {
        return wallpaper instanceof OnlineWp && ((OnlineWp) wallpaper).getSourceType() == 2;
    }

    private static boolean isOnlineWp(MgzWallpaper wallpaper) {
        return wallpaper instanceof OnlineWp;
    }

    @Override
    protected void onDestroy() {
        // The delayed preview clear is cancelled, and PreviewService is detached directly just
        // below instead.
        if (handler.hasCallbacks(clearPreviewRunner)) {
            handler.removeCallbacks(clearPreviewRunner);
        }
        PreviewService.detach(this);
        if (idleTimer != null) {
            idleTimer.stop();
        }
        creativeListener = null;
        WallpaperCleanManager.cleanEnable = true;
        // adapter.release runs while the adapter is still referenced; releaseAdapter then drops it
        // along with the layout manager and RecyclerView.
        if (adapter != null) {
            adapter.release();
        }
        releaseAdapter();
        ImageLoader.release();
        WebPreCache.release(this);
        startedSettings = false;
        CreativeMgr.getInstance().releaseCallbacks();
        if (shownIds != null) {
            shownIds.clear();
        }
        if (shownFbIds != null) {
            shownFbIds.clear();
        }
        if (screenStateLayout != null) {
            screenStateLayout.release();
        }
        Logger.info(LOG_TAG, "onDestroy");
        super.onDestroy();
        DestroyHelper.cleanup();
    }

    /**
     * After this, onWallpaperListUpdated and updateWpList find a null adapter and skip their work.
     */
    private void releaseAdapter() {
        adapter = null;
        layoutManager = null;
        recyclerView.setAdapter(null);
        recyclerView = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // While ClickGuard blocks, back key downs return false without reaching
            // super.onKeyDown.
            if (ClickGuard.isBlocked()) {
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.info(LOG_TAG, "onNewIntent");
        // The lock bar disappears without animation and holder padding is reset before the new
        // visit starts.
        removeLockBar();
        fromNewIntent = true;
        // Slide flags are reset so the new visit can trigger a slide refresh again.
        resetPostFlags();
        schedulePreview(currentWallpaper);
        if (shownIds != null) {
            shownIds.clear();
        }
        if (shownFbIds != null) {
            shownFbIds.clear();
        }
        checkWallpaperSet();
        startedSettings = false;
        getGuideHelper().setActive(true);
        getGuideHelper().setVisibleState(true);
        postChannelTag();
        saveStartTime();
        // Positions are measured from the page on screen now, so getPostPosition gives 1 for it (0
        // offset plus one).
        firstShowPosition = attachedPosition;
        // The current wallpaper counts as shown again, since shownIds was just cleared.
        reportWallpaperShown();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.info(LOG_TAG, "onPause");
        // The reference is dropped so that the next menu click builds a new popup.
        if (menuPopup != null) {
            menuPopup.dismiss();
            menuPopup = null;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Logger.info(LOG_TAG, "onRestart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cancels the clear scheduled in onStop if the activity returns within two minutes, then
        // reattaches the preview.
        if (handler.hasCallbacks(clearPreviewRunner)) {
            handler.removeCallbacks(clearPreviewRunner);
        }
        PreviewService.attach(this);
        // Allows the activity to show above the keyguard.
        setShowWhenLocked(true);
        if (idleTimer != null) {
            idleTimer.start();
        }

        Logger.info(LOG_TAG, "onResume isFromNewIntent: " + fromNewIntent);
        if (fromNewIntent) {
            fromNewIntent = false;
            // A single attached holder means a settled fullscreen page; after a new intent, focus
            // mode is reapplied to it once.
            boolean wpFullscreen = adapter.getAttachedHolders().size() == 1;
            Logger.info(LOG_TAG, "onResume isWpFullScreen: " + adapter.getAttachedHolders().size());
            if (wpFullscreen) {
                Logger.info(LOG_TAG, "onResume changeWpExitFocusMode");
                getWpTransition().applyFocusMode(adapter.getAttachedHolders().get(0), topBar, topShadow);
            }
        }
        // Any online wallpaper in the list starts the welcome or tips flow, as in
        // onWallpaperListUpdated.
        boolean onlineWpEnabled = adapter.getList().stream().anyMatch(MgzWallpaperActivity::isOnlineWallpaper);
        if (onlineWpEnabled) {
            showWelcomeOrBack();
        }
        // Once tips have been shown, attached pages whose tips are hidden get their widget loaded,
        // because onItemAttached skips the widget while tips are visible.
        if (hasShownTips) {
            adapter.getAttachedHolders().forEach(this::refreshItemIfNeeded);
        }
        Logger.info(LOG_TAG, "onResume");
        // The lock bar is re-checked 200 ms after resume; checkLockBar hides it if the carousel
        // state now calls for that.
        if (isLockBarVisible()) {
            handler.postDelayed(checkLockBarRunner, 200);
        }
    }

    private static boolean isOnlineWallpaper(MgzWallpaper wallpaper) {
        return wallpaper instanceof OnlineWp;
    }

    /**
     * Only pages whose tips are hidden load their widget.
     */
    private void refreshItemIfNeeded(MagazineViewHolder holder) {
        if (!holder.isTipsVisible()) {
            adapter.loadWidgetForHolder(holder);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        visibleSince = SystemClock.elapsedRealtime();
        Logger.info(LOG_TAG, "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Reports the time since onStart in milliseconds; for example, onStart at 10000 and onStop
        // at 25000 sends dur "15000".
        EventTracker.track(2508, "ms_dur", "dur", "" + (SystemClock.elapsedRealtime() - visibleSince));
        // Drops every pending callback on handler, including a bar hide and the lock-bar check,
        // then schedules the preview clear 120000 ms out. onResume and onDestroy cancel that
        // clear.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(clearPreviewRunner, 2 * 60 * 1000);
        if (idleTimer != null) {
            idleTimer.stop();
        }
        widgetReporter.flush();
        Logger.info(LOG_TAG, "onStop:" + isMgzSceneOpened());
        // With the magazine scene on, pending image shows are flushed as an event; otherwise they
        // are discarded.
        if (isMgzSceneOpened()) {
            reportAthenaShow();
            // Tips that first appeared during this instance are hidden on stop.
            if (tipsPending && hasShownTips) {
                ArrayList<MagazineViewHolder> oldHolders = adapter.getAttachedHolders();
                if (!oldHolders.isEmpty()) {
                    oldHolders.forEach(MgzWallpaperActivity::hideItemTips);
                }
            }
        } else {
            clearShownMap();
        }
        // The dialog is dropped so the next create or new intent can run a fresh update check.
        if (updateDialog != null) {
            updateDialog.dismiss();
            updateDialog = null;
        }
        // Posts the current page's show-end beacons before the guide is released.
        reportWallpaperHidden();
        getGuideHelper().setActive(false);
        getGuideHelper().setVisibleState(false);
        getGuideHelper().release();
        hideWelcomeFragment();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // When focus arrives, the deferred preview runs once with this activity as its Context.
        windowFocused = hasFocus;
        if (pendingContextAction != null && hasFocus) {
            pendingContextAction.accept(this);
            pendingContextAction = null;
        }
        Logger.debug(LOG_TAG, "onWindowFocusChanged");
    }

    /**
     * @return mgz场景是否启用
     */
    private boolean isMgzSceneOpened() {
        return PreferenceStore.isWelcomeDone() && PreferenceStore.isSwipeLeftEnabled();
    }

    /**
     * @return LockBar 是否显示中
     */
    private boolean isLockBarVisible() {
        return lockBar != null && lockBar.getVisibility() == View.VISIBLE;
    }

    /**
     * At most one dialog exists at a time; back and stop clear it so that a later create or new
     * intent can check again.
     */
    private void startUpdateCheck() {
        if (updateDialog == null && !isServiceLayerVisible()) {
            updateDialog = UpdateDialog.create(screenStateLayout);
            updateDialog.checkUpdate();
        }
    }

    private void saveStartTime() {
        startTime = System.currentTimeMillis();
        broadcastStartTime(startTime);
        // The session id is the start time in milliseconds, as a string.
        SourceTrackUtil.setSessionId(true, String.valueOf(startTime));
    }

    private void broadcastStartTime(long startTime) {
        Intent intent = new Intent();
        intent.setAction("com.transsion.mgz.start_time");
        // The default interval is 7 * 24 * 60 * 60 * 1000 = 604800000 ms. With no stored value, a
        // start time of 1000 broadcasts next_show_time 604801000.
        long nextTime = PreferenceStore.getInstance().getLong("guide_interval", 7 * 24 * 60 * 60 * 1000L);
        Logger.debug(LOG_TAG, "setStartTime() broadCast" + nextTime);
        intent.putExtra("next_show_time", startTime + nextTime);
        sendBroadcast(intent);
    }

    private void postChannelTag() {
        boolean needPost = PreferenceStore.getInstance().getBoolean("MGZ_NEED_POST_CHANNEL", false);
        if (needPost) {
            ChannelUtil.getInstance().postSelectChannel("mainActivitySdkTag");
        }
    }

    private void clearShownMap() {
        if (imageShowMap == null) {
            return;
        }
        imageShowMap.clear();
    }

    private void checkWallpaperSet() {
        WallpaperState.getInstance().isSet(this);
    }

    private GuideHelper getGuideHelper() {
        if (guideHelper == null) {
            guideHelper = new GuideHelper(this);
        }
        return guideHelper;
    }

    private boolean isServiceLayerVisible() {
        return serviceLayer != null && serviceLayer.getVisibility() == View.VISIBLE;
    }

    /**
     * The stub is inflated on first use; a failed inflate is logged and leaves lockBar null, so
     * the method returns. It also returns while the bar is already visible, so listeners and
     * padding are applied once per appearance.
     */
    private void showLockBar() {
        if (lockBar == null && lockBarStub != null) {
            try {
                lockBarStub.inflate();
            } catch (Exception ex) {
                Logger.warn(LOG_TAG, "mOpenLockBarStub inflate ex:" + ex);
            }
            lockBar = findViewById(R.id.open_lock_bar);
        }
        if (lockBar == null || lockBar.getVisibility() == View.VISIBLE) {
            return;
        }
        lockBar.setListeners(this::onLockBarConfirmed, this::onLockBarCancelled);
        // Attached pages get bottom padding equal to the bar height so their intro clears the bar.
        adapter.getAttachedHolders().forEach(this::applyBottomPadding);
        ThreadPools.io.execute(() -> reportBackpageExSourceOne());
    }

    /**
     * Turns the lock screen carousel on, marks the ribbon's first content shown, sets ribbon
     * status 1 and reloads wallpapers before the bar hides.
     */
    private void onLockBarConfirmed() {
        Logger.warn(LOG_TAG, "mOpenLockBar click ok");
        WpSourceFactory.get(this).putBoolean("mgz_lockscreen_carousel_enabled", true);
        SwitchUtil.setRibbonFirstContentShown(AppContextHolder.getContext(), true);
        WpSourceFactory.get(AppContextHolder.getContext()).putInt("lockscreen_ribbon_status", 1);
        CreativeMgr.getInstance().reloadWps();
        UserEventTracker.track("open", "user_wallpaper_lock_bar");
        hideLockBar();
        ThreadPools.io.execute(() -> reportBackpageIconOne());
    }

    private void onLockBarCancelled() {
        Logger.warn(LOG_TAG, "mOpenLockBar click cancel");
        hideLockBar();
    }

    /**
     * Animated counterpart of removeLockBar: attached pages expand their intro by the bar height
     * instead of jumping.
     */
    private void hideLockBar() {
        if (lockBar != null && lockBar.getVisibility() == View.VISIBLE) {
            lockBar.hideBar();
            adapter.getAttachedHolders().forEach(this::adjustItemBar);
        }
    }

    /**
     * Inflated once, like the lock bar. The exposure event records source 2 for OPEN_SERVICE and 3
     * for OPEN_LOCK_AND_SERVICE, on ThreadPools.io.
     */
    private void showServiceLayer(OpenServiceLayer.Mode type) {
        if (serviceLayer == null && serviceLayerStub != null) {
            try {
                serviceLayerStub.inflate();
            } catch (Exception ex) {
                Logger.warn(LOG_TAG, "mOpenServiceLayerStub inflate ex:" + ex);
            }
            serviceLayer = findViewById(R.id.open_service_layer);
        }
        if (serviceLayer != null) {
            if (type == OpenServiceLayer.Mode.OPEN_SERVICE) {
                ThreadPools.io.execute(() -> reportBackpageExSourceTwo());
            }
            if (type == OpenServiceLayer.Mode.OPEN_LOCK_AND_SERVICE) {
                ThreadPools.io.execute(() -> reportBackpageExSourceThree());
            }
        }
        if (serviceLayer != null) {
            // While the layer shows, the settings icon is hidden and each attached page's content
            // is collapsed; onItemAttached does the same for pages that attach later.
            settingsIcon.setVisibility(View.GONE);
            serviceLayer.show(type, () -> onServiceLayerAction(type));
            adapter.getAttachedHolders().forEach(MgzWallpaperActivity::hideItemContent);
        }
    }

    /**
     * Both modes mark the app opened. Where swipe-left is supported but the global swipe setting
     * is not 1, both broadcast a request to enable it. Only OPEN_LOCK_AND_SERVICE also turns the
     * carousel on. Afterwards the layer hides, the guide is attached and the activate state is
     * stored.
     */
    private void onServiceLayerAction(OpenServiceLayer.Mode type) {
        if (type == OpenServiceLayer.Mode.OPEN_SERVICE || type == OpenServiceLayer.Mode.OPEN_LOCK_AND_SERVICE) {
            PreferenceStore.getInstance().putInt("mgz_is_open_app", 1);
            // The global setting falls back to MAGAZINE_SCENE_SWIPE_ENABLE_DEF when it is absent.
            if (SwipeLeftSwitchMgr.FEATURE_SWIPE_LEFT_SUPPORT && Settings.Global.getInt(AppContextHolder.getContext().getContentResolver(), "magazine_service_swipe_enable", SwipeLeftSwitchMgr.MAGAZINE_SCENE_SWIPE_ENABLE_DEF) != 1) {
                Intent intent = new Intent();
                intent.setAction("com.transsion.magazineservice.magazine.swipe.enable");
                intent.putExtra("swipe_enable", true);
                AppContextHolder.getContext().sendBroadcast(intent);
                UserEventTracker.track("open", "user_wallpaper_service_layer_swipe");
            }
        }
        if (type == OpenServiceLayer.Mode.OPEN_LOCK_AND_SERVICE) {
            WpSourceFactory.get(this).putBoolean("mgz_lockscreen_carousel_enabled", true);
            SwitchUtil.setRibbonFirstContentShown(AppContextHolder.getContext(), true);
            WpSourceFactory.get(AppContextHolder.getContext()).putInt("lockscreen_ribbon_status", 1);
            CreativeMgr.getInstance().reloadWps();
            UserEventTracker.track("open", "user_wallpaper_service_layer");
        }
        if (type == OpenServiceLayer.Mode.OPEN_SERVICE) {
            ThreadPools.io.execute(() -> reportBackpageIconTwo());
        }
        if (type == OpenServiceLayer.Mode.OPEN_LOCK_AND_SERVICE) {
            ThreadPools.io.execute(() -> reportBackpageIconThree());
        }

        hideServiceLayer();

        showGuideAnimation();
        PreferenceStore.getInstance().putBoolean("mgz_activate_state", true);
    }

    /**
     * Plays SettingsIconAnimator on the icon that showServiceLayer hid, hides the layer and
     * replays each attached page's entry animation.
     */
    private void hideServiceLayer() {
        if (serviceLayer != null && serviceLayer.getVisibility() == View.VISIBLE) {
            SettingsIconAnimator animator = new SettingsIconAnimator(settingsIcon);
            animator.play();
            serviceLayer.hide();
            adapter.getAttachedHolders().forEach(MagazineViewHolder::playEntryAnimation);
        }
    }

    private void applyBottomPadding(MagazineViewHolder holder) {
        holder.introLayout.setPaddingRelative(0, 0, 0, getBarHeight());
    }

    /**
     * Read from resources only once, then served from cachedBarHeight.
     */
    private int getBarHeight() {
        if (cachedBarHeight == -1) {
            cachedBarHeight = getResources().getDimensionPixelSize(R.dimen.item_default_notify_bar_height);
        }
        return cachedBarHeight;
    }

    private static void hideItemTips(MagazineViewHolder holder) {
        holder.setTipsVisible(false);
    }

    /**
     * Leaves the container at alpha 0, with no vertical offset, and GONE.
     */
    private static void hideItemContent(MagazineViewHolder holder) {
        holder.magazineContainer.setAlpha(0f);
        holder.magazineContainer.setTranslationY(0f);
        holder.magazineContainer.setVisibility(View.GONE);
    }

    /**
     * Used on new intent: hides the bar at once and resets padding instead of animating it.
     */
    private void removeLockBar() {
        if (lockBar != null && lockBar.getVisibility() == View.VISIBLE) {
            lockBar.hideImmediately();
            adapter.getAttachedHolders().forEach(MagazineViewHolder::resetIntroPadding);
        }
    }

    /**
     * When the welcome is done, this goes on to asyncTips. Otherwise the welcome container is
     * shown at full alpha, since an earlier fade may have left it at 0.
     */
    private void showWelcomeOrBack() {
        Logger.debug(LOG_TAG, "showWelcomeOrBack");
        boolean welcomeDone = PreferenceStore.isWelcomeDone();
        if (welcomeDone) {
            asyncTips();
        } else {
            privacyView.setAlpha(1);
            privacyView.setVisibility(View.VISIBLE);
            WelcomeCallback callback = new WelcomeCallback() {

                @Override
                public void onWelcomeDone() {
                    PreferenceStore.setWelcomeDone(true);
                    PreferenceStore.setSwipeLeftEnabled(true);
                    // The carousel and ribbon are enabled only while WallpaperRegistry reports
                    // active; the welcome is dismissed either way.
                    if (WallpaperRegistry.isActive()) {
                        WpSourceFactory.get(MgzWallpaperActivity.this).putBoolean("mgz_lockscreen_carousel_enabled", true);
                        WpSourceFactory.get(AppContextHolder.getContext()).putInt("lockscreen_ribbon_status", 1);
                        SwitchUtil.setRibbonFirstContentShown(AppContextHolder.getContext(), true);
                        CreativeMgr.getInstance().reloadWps();
                        UserEventTracker.track("open", "user_wallpaper_welcome");
                    }
                    dismissWelcome();
                    showGuideAnimation();
                }
            };
            // If the fragment manager already holds a WelcomeFragment, for example one restored
            // after recreation, only its callback is replaced, so a single welcome exists.
            // commitAllowingStateLoss lets the add go through even after state has been saved.
            Fragment existFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_privacy);
            if (existFragment == null) {
                WelcomeFragment welcomeFragment = new WelcomeFragment();
                welcomeFragment.setCallback(callback);
                Logger.debug(LOG_TAG, "add welcomeFragment");
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_privacy, welcomeFragment).commitAllowingStateLoss();
            } else if (existFragment instanceof WelcomeFragment) {
                ((WelcomeFragment) existFragment).setCallback(callback);
            }
        }
    }

    private void dismissWelcome() {
        Logger.debug(LOG_TAG, "removeWelcomeFragment() ");
        fadeOutWelcome();
    }

    /**
     * Runs when the fade ends and in onStop; because the fragment is removed, the next
     * showWelcomeOrBack adds a fresh one.
     */
    private void hideWelcomeFragment() {
        if (privacyView != null) {
            privacyView.setVisibility(View.GONE);
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_privacy);
            if (fragment instanceof WelcomeFragment) {
                getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
        }
    }

    private WpTransition getWpTransition() {
        if (wpTransition == null) {
            wpTransition = new WpTransition();
        }
        return wpTransition;
    }

    /**
     * Shows the service layer while the magazine scene is off, otherwise the lock bar
     * when the carousel can still be turned on.
     */
    private void asyncTips() {
        if (!WallpaperRegistry.isActive()) {
            return;
        }
        // The carousel pref defaults to true when no wallpaper is set.
        boolean wpSet = WallpaperState.getInstance().isSet(this);
        boolean carouselEnabled = WpSourceFactory.get(this).getBoolean("mgz_lockscreen_carousel_enabled", !wpSet);
        boolean supportChangeWp = WallpaperState.getInstance().isSupportChangeWp();
        Logger.debug(LOG_TAG, "isSet: " + wpSet + "----isSupportChangeWp:" + supportChangeWp);
        boolean swipeLeftStatus = PreferenceStore.isSwipeLeftEnabled();
        Logger.debug(LOG_TAG, "swipeLeftStatus: " + swipeLeftStatus);
        // With swipe-left off, the mode is OPEN_SERVICE when no wallpaper is set and the carousel
        // is on, or when wallpaper change is unsupported; otherwise it is OPEN_LOCK_AND_SERVICE.
        // For example, a set wallpaper with change supported gives OPEN_LOCK_AND_SERVICE.
        if (!swipeLeftStatus) {
            hideLockBar();
            if ((!wpSet && carouselEnabled) || !supportChangeWp) {
                showServiceLayer(OpenServiceLayer.Mode.OPEN_SERVICE);
            } else {
                showServiceLayer(OpenServiceLayer.Mode.OPEN_LOCK_AND_SERVICE);
            }
        } else {
            hideServiceLayer();
            // With swipe-left on, the lock bar is hidden when the carousel already runs on an
            // unset wallpaper, when change is unsupported or when FeatureSupport reports no
            // support. For example, a set wallpaper with change supported and isSupported true
            // shows the bar.
            boolean needHideLockBar = (!wpSet && carouselEnabled) || !supportChangeWp || !isSupported;
            if (needHideLockBar) {
                hideLockBar();
            } else {
                showLockBar();
            }
            showGuideAnimation();
        }

    }

    /**
     * The guide attaches only when the current wallpaper is an OnlineWp that is not a default
     * type; null and other wallpapers skip it.
     */
    private void showGuideAnimation() {
        Logger.debug(LOG_TAG, "(mShowingMgzWallpaper != null) : " + (currentWallpaper != null));
        if (currentWallpaper instanceof OnlineWp && !((OnlineWp) currentWallpaper).isDefaultType()) {
            getGuideHelper().attachTo(recyclerView);
        }
    }

    private void setScreenState() {
        screenStateLayout.setScreenStateCallback(screenState -> {
            boolean isFinished = isFinishing() || isDestroyed();
            boolean isScreenOff = !isScreenOn();
            Logger.info(
                    LOG_TAG,
                    "setScreenState screenState = " + screenState +
                            " isScreenOff = " + isScreenOff +
                            " isFinished = " + isFinished
            );

            // Only a real screen-off on a live activity counts, and the close runs once per armed
            // resume.
            if (!isScreenOff || isFinished) {
                return;
            }
            if (resumePending) {
                resumePending = false;
                ExitHelper.closeWhenScreenOff(this);
            }
        });
    }

    /**
     * Flattens imageShowMap into one event. For example, {A:[1,2], B:[]} sends ID "[A#1, A#2]",
     * CNT "2" and SOURCE with both A and B, in HashMap order. The map is cleared afterwards.
     */
    private void reportAthenaShow() {
        Logger.debug(LOG_TAG, "postAthenaShow:" + imageShowMap);
        if (imageShowMap == null || imageShowMap.isEmpty()) {
            return;
        }
        List sourceList = new ArrayList();
        List idList = new ArrayList();
        for (Map.Entry<String, List<String>> entry : ((Map<String, List<String>>) imageShowMap).entrySet()) {
            String key = entry.getKey();
            List value = entry.getValue();
            sourceList.add(key);
            if (value != null && value.size() > 0) {
                for (String id : (List<String>) value) {
                    idList.add(key + "#" + id);
                }
            }
        }
        EventTracker.trackWithParams(2508,
                "image_show_mag",
                "ID", idList.toString(),
                "CNT", "" + idList.size(),
                "SOURCE", sourceList.toString()
        );
        imageShowMap.clear();
    }


    /**
     * Gives a 1-based position relative to firstShowPosition for pages at or after it; earlier
     * pages keep their negative offset. For example, first 3 and attached 5 gives 3, while
     * attached 1 gives -2.
     */
    private int getPostPosition() {
        int position = attachedPosition - firstShowPosition;
        Logger.debug(LOG_TAG, "getPostPosition mAttachedViewPosition： " + attachedPosition + "----" + "mFirstShowPosition:" + firstShowPosition);
        if (position >= 0) {
            position++;
        }
        return position;
    }

    private void reportWallpaperShown() {
        if (currentWallpaper == null) {
            return;
        }
        String id = currentWallpaper.getId();
        String source = currentWallpaper.getSource();
        String sourceReport = currentWallpaper.getSourceReport();
        if (TextUtils.isEmpty(sourceReport)) {
            sourceReport = source;
        }
        String firebaseId = "";
        if (currentWallpaper instanceof OnlineWp) {
            firebaseId = ((OnlineWp) currentWallpaper).getFirebaseId();
        }
        String idMapKey = id + currentWallpaper.itemId;
        boolean restrictedType = currentWallpaper instanceof OnlineWp && ((OnlineWp) currentWallpaper).isRestrictedType();
        boolean reported = shownIds.contains(idMapKey);
        // Restricted-type wallpapers report on every show; others report once per id plus itemId
        // key until shownIds is cleared.
        if (restrictedType || !reported) {
            if (isMgzSceneOpened() && currentWallpaper instanceof OnlineWp) {
                Logger.debug(LOG_TAG, "onViewAttachChanged postShowOrClickBeacons");
                String groupId = ((OnlineWp) currentWallpaper).getGroupId();
                List<BeaconBean> beans = ((OnlineWp) currentWallpaper).getShowStartBeacons();
                String position = getPostPosition() + "";
                ShowBeaconTask showBeaconTask = new ShowBeaconTask(this, id, beans, position, groupId);
                // The beacon task is posted to the RecyclerView, so it runs later on the main
                // thread and calls postShowBeacons.
                recyclerView.post(showBeaconTask);
                CreativeMgr.getInstance().updatePv(source, id);
            }
            EventTracker2.track("image_show_mag_fb", null);
            EventTracker2.track("ex_fb", null);
            if (!TextUtils.isEmpty(sourceReport)) {
                EventTracker2.track("ex_fb_" + sourceReport, null);
                EventTracker2.track("image_show_mag_fb_" + sourceReport, null);
            }
            if (!TextUtils.isEmpty(sourceReport) && !TextUtils.isEmpty(firebaseId)) {
                EventTracker2.track("ex_fb_" + sourceReport + "_" + firebaseId, null);
                EventTracker2.track("image_show_mag_fb_" + sourceReport + "_" + firebaseId, null);
            }
            // The id is recorded under the report source, and the list is created on first use.
            List list = (List) imageShowMap.computeIfAbsent(sourceReport, (Function<String, List>) key -> createSourceList(key));
            list.add(id);

            if (!reported) {
                shownIds.add(idMapKey);
            }
            // Counts ids across all sources. At 10 or more, for example 4 under A and 6 under B,
            // the batch is flushed when the scene is on or discarded otherwise.
            int total = 0;
            for (Map.Entry<String, List<String>> entry : ((Map<String, List<String>>) imageShowMap).entrySet()) {
                int size = entry.getValue().size();
                total += size;
            }
            if (total >= 10) {
                if (isMgzSceneOpened()) {
                    reportAthenaShow();
                    Logger.debug(LOG_TAG, "onViewAttachChanged postSourceShow");
                } else {
                    clearShownMap();
                }
            }
        }
    }

    /**
     * The source argument is not used; each new source gets an empty list.
     */
    private static List createSourceList(String source) {
        return new ArrayList();
    }

    /**
     * Posts show-end beacons once per id plus itemId key, only with the scene on and only for
     * OnlineWp, under the current adSourceId. Called on stop and while a swipe has two or more
     * pages attached.
     */
    private void reportWallpaperHidden() {
        if (currentWallpaper == null) {
            return;
        }
        boolean posted = shownFbIds.contains(currentWallpaper.getId() + currentWallpaper.itemId);
        if (!posted && isMgzSceneOpened() && currentWallpaper instanceof OnlineWp) {
            shownFbIds.add(currentWallpaper.getId() + currentWallpaper.itemId);
            SourceTrackUtil.postBeacons(adSourceId, currentWallpaper.getId(), ((OnlineWp) currentWallpaper).getShowEndBeacons(), getPostPosition() + "", true, ((OnlineWp) currentWallpaper).groupId);
        }
    }

    /**
     * A null bean is ignored; otherwise two show events go out and the widget's source and trace
     * id go to widgetReporter.
     */
    private void reportWidgetClick(WidgetBean bean) {
        if (bean != null) {
            EventTracker2.track("ex_fb_widget", null);
            EventTracker2.track("image_show_mag_fb_widget", null);
            widgetReporter.reportClick(bean.getSourceName(), bean.getTraceId());
        }
    }

    private void previewWallpaper(MgzWallpaper wallpaper, Context context) {
        PreviewService.preview(context, wallpaper, isSupported);
    }

    /**
     * Detaches with the application context; onStop schedules this two minutes ahead.
     */
    private void clearPreview() {
        PreviewService.detach(getApplicationContext());
    }

    /**
     * Here the carousel pref defaults to true, while asyncTips and shouldHideLockBar default it to
     * !isSet. A null wallpaper or a disabled carousel skips the preview.
     */
    private void schedulePreview(MgzWallpaper wallpaper) {
        boolean carouselEnabled = WpSourceFactory.get(this).getBoolean("mgz_lockscreen_carousel_enabled", true);
        if (wallpaper == null || !carouselEnabled) {
            return;
        }
        if (windowFocused) {
            previewWallpaper(wallpaper, this);
        } else {
            // run once the window gains focus
            pendingContextAction = (Consumer<Context>) c -> previewWallpaper(wallpaper, c);
        }
    }

    /**
     * Nothing is sent when the built report has no ids.
     */
    private void reportHotImages(Map data) {
        WidgetReporter.ReportResult result = WidgetReporter.buildReport(data);
        if (result.ids.isEmpty()) {
            return;
        }
        EventTracker.trackWithParams(2508,
                "image_show_mag",
                "ID", result.ids.toString(),
                "CNT", "" + result.ids.size(),
                "SOURCE", result.sources.toString()
        );
    }

    private void adjustItemBar(MagazineViewHolder holder) {
        holder.playIntroExpand(getBarHeight());
    }

    /**
     * Clears the temporary removal flag on incoming wallpapers before they are combined.
     */
    private static void resetTempRemove(MgzWallpaper wallpaper) {
        wallpaper.tempRemove = false;
    }

    /**
     * Non-online wallpapers give null. Online ones use the original magazine URL, keyed by the
     * pre-cache URL built from it and the source.
     */
    private static PreloadData buildPreloadData(MgzWallpaper wallpaper) {
        if (wallpaper instanceof OnlineWp) {
            String url = ((OnlineWp) wallpaper).getMagazine_url_original();
            return WebPreCache.createPreloadData(url, UrlKeys.keyOf(OnlineSyncManager.appendPreCacheUrl(url, wallpaper.getSource())));
        }
        return null;
    }

    private void updateWpList(Pair wpList) {
        List<MgzWallpaper> normal = (List<MgzWallpaper>) wpList.first;
        List<MgzWallpaper> direct = (List<MgzWallpaper>) wpList.second;
        if (Logger.isEnabled()) {
            Logger.debugMulti(LOG_TAG, "MAGAZINE UI# updateWpList start"
                    , "normalWps:" + normal.size() + OnlineWp.printIds(normal)
                    , "directWps:" + direct.size() + OnlineWp.printIds(direct));
        }
        // Only logs and returns once the adapter or layout manager has been released.
        if (adapter != null && layoutManager != null) {
            normal.forEach(MgzWallpaperActivity::resetTempRemove);
            List oldWps = new ArrayList();
            List combined = new ArrayList();
            // UiFilter.combine receives two fresh empty lists besides the normal and direct ones;
            // the list it returns becomes the adapter content.
            List result = UiFilter.combine("MAGAZINE UI# ", oldWps, combined, normal, direct);
            if (Logger.isEnabled()) {
                Logger.debugMulti(LOG_TAG, "MAGAZINE UI# combineDirectSource end"
                        , "combined:" + result.size() + OnlineWp.printIds(result));
            }
            List<MgzWallpaper> preloadList = new ArrayList();
            // Only normal wallpapers whose source needs web pre-caching are preloaded; direct ones
            // are not.
            for (MgzWallpaper item : normal) {
                if (OnlineSyncManager.isNeedPreCacheWeb(item.getSource())) {
                    preloadList.add(item);
                }
            }
            WebPreCache.preload(preloadList, MgzWallpaperActivity::buildPreloadData);
            // A new list resets the slide flags, so paging five pages into it can request again.
            resetPostFlags();
            adapter.setList(result);
        }
    }

    private void resetPostFlags() {
        requestedSlide = false;
        slideLimitReached = false;
    }

    /**
     * A state of 0 means the holder attached, as the log shows; any other value means it detached.
     */
    private void onItemAttached(MagazineViewHolder holder, int state) {
        // Each attaching page takes the current bar padding and the service layer's visibility, so
        // it matches the pages already on screen.
        boolean lockBarShowing = isLockBarVisible();
        if (lockBarShowing) {
            holder.introLayout.setPaddingRelative(0, 0, 0, getBarHeight());
        } else {
            holder.introLayout.setPaddingRelative(0, 0, 0, 0);
        }
        if (isServiceLayerVisible()) {
            holder.magazineContainer.setAlpha(0f);
            holder.magazineContainer.setVisibility(View.GONE);
        } else {
            holder.magazineContainer.setAlpha(1f);
            holder.magazineContainer.setVisibility(View.VISIBLE);
        }
        // Tips show on the first attached online page with a magazine URL, and only if tips were
        // never shown. The first attach of any page persists has_shown_article_tips, so tips
        // appear at most once overall. Pages without tips load their widget now.
        if (state == 0) {
            MgzWallpaper wallpaper = holder.wallpaper;
            boolean tipsNeeded = false;
            boolean hasUrl = wallpaper instanceof OnlineWp && !TextUtils.isEmpty(((OnlineWp) wallpaper).getMagazine_url());
            if (!hasShownTips && hasUrl) {
                tipsNeeded = true;
            }
            holder.setTipsVisible(tipsNeeded);
            if (!hasShownTips) {
                hasShownTips = true;
                PreferenceStore.getInstance().putBoolean("has_shown_article_tips", true);
            }
            if (!tipsNeeded) {
                adapter.loadWidgetForHolder(holder);
            }
        } else {
            holder.setTipsVisible(false);
        }
        int pos = holder.getAdapterPosition();
        // On the very first callback, attach or detach, firstShowPosition takes this holder's
        // position.
        if (attachedPosition == -1) {
            firstShowPosition = pos;
        }
        if (state == 0) {
            attachedPosition = pos;
        }
        Logger.debug(LOG_TAG, "onViewAttachChanged#init mAttachedViewPosition:" + firstShowPosition + " cur pos:" + pos + "--state: " + state);
        // A slide refresh fires once per list when the attached page is 5 or more past the first,
        // for example first 2 and now 7. If today's cap is already reached, that is recorded and
        // no request is made.
        if (state == 0 && (pos - firstShowPosition) >= 5) {
            if (!requestedSlide && !slideLimitReached) {
                if (isUpdateCountMax()) {
                    slideLimitReached = true;
                } else {
                    Logger.debug(LOG_TAG, "onViewAttachChanged#request:MgzWallpaperActivitySLIDE");
                    requestedSlide = true;
                    TaskScheduler.getInstance().scheduleTask(TaskScheduler.TaskTag.TAG_REQUEST_BEAN_NOW_FOR_SLIDE);
                }
            }
        }
        if (adapter == null) {
            return;
        }
        ArrayList attachedHolders = adapter.getAttachedHolders();
        int attachedCount = attachedHolders.size();
        Logger.debug(LOG_TAG, "onViewAttachChanged holder = " + (state == 0 ? " attached " : " detached ") + attachedCount);
        // With zero attached holders there is nothing to do. Two or more mean a swipe is under
        // way, so the leaving page's end beacons are posted. Exactly one means a page has settled.
        if (attachedCount == 0) {
            return;
        } else if (attachedCount != 1) {
            reportWallpaperHidden();
            return;
        }
        MagazineViewHolder mainHolder = adapter.getAttachedHolders().get(0);
        // True only when a different page settles after an earlier one, so the guide does not show
        // for the first page of a visit.
        boolean isFingerScrollCompleted = currentWallpaper != null && currentWallpaper != mainHolder.wallpaper;
        boolean isChangedWp = currentWallpaper != mainHolder.wallpaper;
        Logger.debug(LOG_TAG, "onViewAttachChanged isFingerScrollCompleted = " + isFingerScrollCompleted + "---isChangedWp: " + isChangedWp);
        currentWallpaper = mainHolder.wallpaper;
        currentWidget = mainHolder.getWidget();
        // Guide handling applies to online wallpapers that are not direct-source (type 2), and
        // only once the welcome is done.
        if (currentWallpaper instanceof OnlineWp && ((OnlineWp) currentWallpaper).getSourceType() != 2 && PreferenceStore.isWelcomeDone()) {
            if (isFingerScrollCompleted && !getGuideHelper().isRunning()) {
                getGuideHelper().showGuide(3);
            }
            showGuideAnimation();
        }
        // Preview, focus mode and the show report run only when the settled wallpaper changed.
        if (isChangedWp) {
            Logger.debug(LOG_TAG, "onViewAttachChanged mMainHolder = " + currentWallpaper.getId());
            schedulePreview(currentWallpaper);
            // Focus mode is applied to the settled page, not to a holder detaching from the swipe.
            getWpTransition().applyFocusMode(mainHolder, topBar, topShadow);
            reportWallpaperShown();
        }
    }

    public boolean isUpdateCountMax() {
        String entry = PreferenceStore.getInstance().getString("mgz_update_wp_count", "");
        int maxCount = PreferenceStore.getInstance().getInt("mgz_wp_update_count_max_in_day", 6);
        boolean entryEmpty = TextUtils.isEmpty(entry);
        boolean reachMax = false;
        if (!entryEmpty) {
            // Expected format is "<date>#<count>". The cap only applies when the date equals
            // DateFormatter.today(). An empty value, a wrong number of parts or a non-numeric count
            // all count as not reached. With the default cap of 6, a value for today with count 6
            // returns true.
            String[] parts = entry.split("#");
            if (parts.length == 2) {
                try {
                    String date = parts[0];
                    int count = Integer.parseInt(parts[1]);
                    reachMax = DateFormatter.today().equals(date) && count >= maxCount;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        Log.d(LOG_TAG, "isWpUpdatedCountMax#" + reachMax + " wpUpdatedCount:" + entry + " maxCount:" + maxCount);
        return reachMax;
    }

    private void showSystemBar() {
        Log.d(LOG_TAG, "mShowSystemBarRunner");
        WindowUtils.setSystemBarVisible(this, true);
    }

    private void hideSystemBar() {
        Log.d(LOG_TAG, "mHideSystemBarRunner");
        WindowUtils.setSystemBarVisible(this, false);
    }

    /**
     * The state check runs on ThreadPools.io. whenCompleteAsync with no executor runs the handler
     * on the default async pool, and that handler posts the hide back to handler.
     */
    private void checkLockBar() {
        if (isLockBarVisible()) {
            CompletableFuture.supplyAsync(this::shouldHideLockBar, ThreadPools.io)
                    .whenCompleteAsync(this::onLockBarChecked);
        }
    }

    private Boolean shouldHideLockBar() {
        boolean wpSet = WallpaperState.getInstance().isSet(this);
        boolean carouselEnable = WpSourceFactory.get(this).getBoolean("mgz_lockscreen_carousel_enabled", !wpSet);
        boolean supportWp = WallpaperState.getInstance().isSupportChangeWp();
        Logger.warn(LOG_TAG, "mCheckHideOpenLockBarRunnable isSupportChangeWp:" + supportWp + " isSet:" + wpSet + " isCarouselEnabled:" + carouselEnable);
        // True when wallpaper change is supported, no wallpaper is set and the carousel pref is
        // on, one of the states in which asyncTips also hides the bar.
        return supportWp && !wpSet && carouselEnable;
    }

    private void onLockBarChecked(Boolean opened, Throwable ex) {
        Logger.warn(LOG_TAG, "mCheckHideOpenLockBarRunnable opened:" + opened + " ex:" + ex);
        if (opened) {
            handler.post(this::hideLockBar);
        }
    }

    /**
     * These six run on ThreadPools.io. backpage_ex records exposures by source: 1 for the lock
     * bar, 2 for OPEN_SERVICE and 3 for OPEN_LOCK_AND_SERVICE. backpage_cl records the matching
     * confirms by icon.
     */
    private static void reportBackpageExSourceOne() {
        EventTracker.track(2508, "backpage_ex", "source", "1");
    }
    private static void reportBackpageExSourceTwo() {
        EventTracker.track(2508, "backpage_ex", "source", "2");
    }
    private static void reportBackpageExSourceThree() {
        EventTracker.track(2508, "backpage_ex", "source", "3");
    }

    private static void reportBackpageIconOne() {
        EventTracker.track(2508, "backpage_cl", "icon", "1");
    }
    private static void reportBackpageIconTwo() {
        EventTracker.track(2508, "backpage_cl", "icon", "2");
    }
    private static void reportBackpageIconThree() {
        EventTracker.track(2508, "backpage_cl", "icon", "3");
    }

    /**
     * Calls EventTracker2.remove for magazine_user first. It then reports "local" when the mapping
     * config has no sources, or one magazine_user event per source key otherwise.
     */
    private static void reportUserSources() {
        EventTracker2.remove("magazine_user", null);
        Set<SourceKey> sources = OnlineSyncManager.getMappingCenter().getMappingConfigMap().keySet();
        if (sources.isEmpty()) {
            EventTracker2.remove("magazine_user_local", null);
            EventTracker.track(2508, "magazine_user", "source", "local");
        } else {
            sources.forEach(MgzWallpaperActivity::reportUserSource);
        }
    }

    private static void reportUserSource(SourceKey key) {
        EventTracker2.remove("magazine_user_" + key.getSource(), null);
        EventTracker.track(2508, "magazine_user", "source", "" + key.getSource());
    }
}
