/*
 * Runs MgzWallpaperActivity under Robolectric on wallpapers saved to the cache, with TestServer
 * answering its HTTP calls, and checks the welcome, paging, beacons, menus, service layer,
 * settings, update prompt, focus mode and lockscreen preview. Each test first puts wallpapers on
 * disk with wp() and save(), which waits until OnlineWpsParser lists them all, and then calls
 * start() to build a focused activity and let its startup work settle. setUp writes Requests into
 * TaskScheduler's static field, so the activity's scheduling calls are recorded instead of run,
 * while other callers still reach the real scheduler. tearDown reverses this, stops the timer held
 * by Requests, clears the widgets and destroys the last activity. Tests share state through
 * PreferenceStore, the WpSourceFactory store and ShadowLog, so each test writes its keys before
 * start().
 */
package com.transsion.magazineservice.wallpaper;

import static com.transsion.magazineservice.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.lockscreen.magazine.MagazineViewHolder;
import app.magazine.MainAdapter;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;
import com.transsion.lockscreen.common.bean.BeaconBean;
import com.transsion.lockscreen.widget.LeftSlidWidgetMgr;
import com.transsion.lockscreen.widget.WidgetBean;
import com.transsion.lockscreen.wps.online.bean.OnlineWp;
import com.transsion.lockscreen.wps.online.bean.OnlineWpsParser;
import com.transsion.lockscreen.wps.online.bean.OnlineWpsPath;
import com.transsion.magazineservice.TestServer;
import com.transsion.magazineservice.creative.CreativeMgr;
import com.transsion.magazineservice.creative.TaskScheduler;
import com.transsion.magazineservice.creative.TaskScheduler.TaskTag;
import com.transsion.magazineservice.hios.R;
import com.transsion.magazineservice.service.PreviewService;
import com.transsion.magazineservice.wallpaper.view.recycler.MRecycleView;

import guide.UrlKeys;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import lockscreen.magazine.MagazineManagerTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowLog;

import prefs.DateFormatter;
import prefs.PreferenceStore;
import snap.WpSnapHelper;
import source.WpSourceFactory;
import util.PeriodicTimer;
import webcache.WebPreCache;
import welcome.WelcomeFragment;

/** The wallpaper screen's jobs, started as the lockscreen starts it, on wallpapers the cache holds. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MgzWallpaperActivityTest.Wallpapers.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MgzWallpaperActivityTest {
    /**
     * The app's preference singleton; tests write keys here before start() so the activity reads
     * them when it starts.
     */
    private final PreferenceStore prefs = PreferenceStore.getInstance();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The recording scheduler; its screen list collects the tags the activity schedules, in order.
     */
    private final Requests requests = new Requests();
    /**
     * The scheduler that was in place before setUp, kept so tearDown can put it back.
     */
    private TaskScheduler scheduler;
    /**
     * The controller of the activity start() built most recently; a test that restarts destroys
     * the old one first, because start() overwrites this field.
     */
    private ActivityController<MgzWallpaperActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestServer.reset();
        TestServer.storeConfig();
        // the screen's own config check gets the same config
        TestServer.answer("/adAggreg/lockscreen/api/source/v2", TestServer.config(200, null));
        // The instance is read before it is replaced, because tearDown needs this original back.
        scheduler = TaskScheduler.getInstance();
        // From here the static "instance" field holds Requests, so scheduling calls that go
        // through it are sorted by caller in Requests.scheduleTask.
        TestServer.setStatic(TaskScheduler.class, "instance", requests);
        // The pre-cache setting names "demo", the source of every wallpaper wp() builds, which the
        // article pre-cache check in the browsing test relies on.
        prefs.putString("source_pre_cache_web", "{\"demo\":1}");
        // The display block for the source is off, so the demo wallpapers are shown.
        prefs.putBoolean("mgz_temp_block_display_source", false);
    }

    @After
    public void tearDown() throws Exception {
        // the app's scheduler back, and the timer that the screen started on the stand-in stopped
        TestServer.setStatic(TaskScheduler.class, "instance", scheduler);
        // The field belongs to TaskScheduler, so it is looked up on that class and made
        // accessible, then read from requests rather than from the restored scheduler.
        Field timer = TaskScheduler.class.getDeclaredField("timer");
        timer.setAccessible(true);
        ((PeriodicTimer) timer.get(requests)).stop();
        // LeftSlidWidgetMgr.INSTANCE outlives a test, so the widget list the chip test filled is
        // emptied.
        LeftSlidWidgetMgr.INSTANCE.updateWidgets(List.of());
        // Null when no activity was started, or when a test already destroyed its activity and
        // cleared the field, as the preview test does.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void openShowsTheWelcomeThenTheCachedWallpapersAsPages() throws Exception {
        // w2 has no author, and w3 has no caption, author or content; the joined ids below show
        // that all three become pages in the order they were saved.
        save(wp("w1", "Sea", "jane", "Waves at dawn."), wp("w2", "Forest", null, "Green."), wp("w3", null, null, null));
        MgzWallpaperActivity activity = start();

        // This test does not call agree(), so the welcome is not done and the privacy fragment is
        // present.
        WelcomeFragment welcome = (WelcomeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_privacy);
        assertNotNull(welcome);
        // Agreeing marks the welcome done, turns on the swipe-left magazine and writes ribbon
        // status 1 to the source store, as the next three asserts show.
        assertTrue(welcome.requireView().findViewById(R.id.welcome_agree).performClick());
        assertTrue(PreferenceStore.isWelcomeDone());
        assertTrue(PreferenceStore.isSwipeLeftEnabled());
        assertEquals(1, WpSourceFactory.get(app).getInt("lockscreen_ribbon_status", 0));
        // The container is hidden only some time after the click, so the check polls.
        assertTrue(await(() -> activity.findViewById(R.id.fragment_privacy).getVisibility() == View.GONE));

        MRecycleView pager = activity.findViewById(R.id.recycler_view);
        // The pager snaps one page at a time because WpSnapHelper is its fling listener.
        assertTrue(pager.getOnFlingListener() instanceof WpSnapHelper);
        MainAdapter adapter = (MainAdapter) pager.getAdapter();
        assertEquals("w1 w2 w3", adapter.getList().stream().map(w -> w.getId()).collect(Collectors.joining(" ")));
        // Exactly one holder is attached, the page on screen, and it holds the first saved
        // wallpaper.
        MagazineViewHolder page = adapter.getAttachedHolders().get(0);
        assertEquals("w1", page.wallpaper.getId());
        // half size at once, then the full picture
        assertTrue(await(() -> page.newsImage.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) page.newsImage.getDrawable()).getBitmap().getWidth() == 20));
        // The author is shown upper-cased with an "@" in front: "jane" becomes "@JANE".
        assertEquals("Sea", page.captionView.getText().toString());
        assertEquals("@JANE", ((TextView) page.itemView.findViewById(R.id.tv_author)).getText().toString());
        assertEquals("Waves at dawn.", page.descView.getText().toString());
        assertEquals(activity.getString(R.string.mgz_read_more), page.discoverView.getText().toString());
    }

    @Test
    public void browsingAPageShowsTipsCountsItPostsBeaconsPreviewsAndPreloadsThenAsksForMore() throws Exception {
        // The welcome is skipped, so the first page is browsed as soon as the screen opens.
        agree();
        OnlineWp first = wp("w1", "Sea", null, "Waves.");
        BeaconBean beacon = new BeaconBean();
        // The {mgzWpId} placeholder is filled with the wallpaper id, as the recorded path
        // "/beacon?wp=w1" shows below.
        beacon.requestUrl = TestServer.base() + "/beacon?wp={mgzWpId}";
        beacon.requestType = "GET";
        // The source is "demo", and the show event logged below ends in that source.
        beacon.requestSource = "demo";
        first.showStartBeacons = new ArrayList<>(List.of(beacon));
        save(first, wp("w2", "Forest", null, "Green."));
        // Both the beacon and the article get an answer, so the request count and the cached
        // article file can be checked.
        TestServer.answer("/beacon", "{}");
        TestServer.answer("/article/w1", "<html>Waves</html>");
        MgzWallpaperActivity activity = start();

        MagazineViewHolder page = page(activity);
        // The tips show on the first page browsed, and the stored flag records that; the read-more
        // test sets this flag beforehand so that its page opens without them.
        assertEquals(View.VISIBLE, page.tipsView.getVisibility());
        assertTrue(prefs.getBoolean("has_shown_article_tips", false));
        assertTrue(logged("event2 image_show_mag_fb_demo"));
        // showPv counts the wallpaper's shows; it is updated off the main thread, so the check
        // polls until it reads 1.
        assertTrue(await(() -> ((OnlineWp) page.wallpaper).showPv == 1));
        assertTrue(await(() -> TestServer.count("/beacon") == 1));
        // The pre-cached article is stored under the key of the wallpaper's magazine_url,
        // TestServer's "/article/w1".
        File article = WebPreCache.fileFor(UrlKeys.keyOf(first.magazine_url));
        assertTrue(await(article::isFile));
        assertTrue(TestServer.REQUESTS.stream().anyMatch(r -> r.getPath().equals("/beacon?wp=w1")));
        // The shown wallpaper's id and an attached flag are written to the WpSourceFactory store
        // under PreviewService's keys.
        assertEquals("w1", WpSourceFactory.get(app).getString(PreviewService.KEY_PREVIEW_ID, ""));
        assertTrue(WpSourceFactory.get(app).getBoolean(PreviewService.KEY_PREVIEW_ATTACHED, false));

        // five pages on: the screen asks the server for more wallpapers, once
        MRecycleView pager = activity.findViewById(R.id.recycler_view);
        int position = page.getBindingAdapterPosition();
        // One page per step, settled after each, so the activity sees every page change; going one
        // page past the fifth means a second request for more would show up in the list.
        for (int step = 1; step <= 6; step++) {
            pager.scrollToPosition(position + step);
            TestServer.settle();
        }
        // List equality checks both order and count: the interval and config requests from
        // startup, then exactly one slide request.
        assertEquals(List.of(TaskTag.TAG_REQUEST_INTERVAL, TaskTag.TAG_REQUEST_CONFIG_BEAN,
                TaskTag.TAG_REQUEST_BEAN_NOW_FOR_SLIDE), requests.screen);
    }

    @Test
    public void theDailyCapOfSlideRequestsReadsTheSyncsDateAndCount() throws Exception {
        // isUpdateCountMax reads the value as "date#count": today with 5 is under the cap, today
        // with 6 is at the cap.
        agree();
        save(wp("w1", "Sea", null, "Waves."));
        MgzWallpaperActivity activity = start();
        prefs.putString("mgz_update_wp_count", DateFormatter.today() + "#5");
        assertFalse(activity.isUpdateCountMax());
        prefs.putString("mgz_update_wp_count", DateFormatter.today() + "#6");
        assertTrue(activity.isUpdateCountMax());
        // A date that is not today counts as no requests, however high the count.
        prefs.putString("mgz_update_wp_count", "20000101#9");
        assertFalse(activity.isUpdateCountMax());
        // A value without the "date#count" shape does not throw and is read as under the cap.
        prefs.putString("mgz_update_wp_count", "broken");
        assertFalse(activity.isUpdateCountMax());

        // at the cap, browsing asks for nothing
        prefs.putString("mgz_update_wp_count", DateFormatter.today() + "#6");
        MRecycleView pager = activity.findViewById(R.id.recycler_view);
        // Five pages on, the distance at which the browsing test saw a request for more.
        pager.scrollToPosition(page(activity).getBindingAdapterPosition() + 5);
        TestServer.settle();
        // Only the slide tag is checked, since the startup requests are recorded either way.
        assertFalse(requests.screen.contains(TaskTag.TAG_REQUEST_BEAN_NOW_FOR_SLIDE));
    }

    @Test
    public void readMoreOpensTheArticleADeepLinkAfterTheKeyguardAndTheWidgetChipItsPage() throws Exception {
        agree();
        // The tips are marked as already shown before the screen opens.
        prefs.putBoolean("has_shown_article_tips", true);
        File icon = new File(app.getFilesDir(), "wg.png");
        // The icon is written to disk so that the widget's local path points at a real PNG.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(icon));
        // The show window runs from 00:00 to 23:59; the last argument is the local icon path
        // written above.
        WidgetBean widget = new WidgetBean("http://x/wg.png", "https://example.org/widget", "Weather", "00:00", "23:59", icon.getPath());
        widget.setTraceId("wg1");
        LeftSlidWidgetMgr.INSTANCE.updateWidgets(List.of(widget));
        OnlineWp linked = wp("w2", "Forest", null, "Green.");
        // Only w2 carries a deep link, so read more on w1 opens its article in ExploreActivity.
        linked.deepLinks = new ArrayList<>(List.of("demoapp://story/2"));
        save(wp("w1", "Sea", null, "Waves."), linked);
        MgzWallpaperActivity activity = start();

        MagazineViewHolder page = page(activity);
        assertTrue(page.discoverView.performClick());
        // The activity started next is the article screen, and its extras are strings: webUrl is
        // w1's magazine_url and position is "1".
        Intent article = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.transsion.magazineservice.wallpaper.ExploreActivity", article.getComponent().getClassName());
        assertEquals(TestServer.base() + "/article/w1", article.getStringExtra("webUrl"));
        assertEquals("1", article.getStringExtra("position"));

        // The chip becomes visible some time after the page binds, so the check polls.
        assertTrue(await(() -> page.widgetContainer.getVisibility() == View.VISIBLE));
        assertEquals("Weather", page.widgetText.getText().toString());
        assertTrue(page.widgetContainer.performClick());
        Intent widgetPage = shadowOf(activity).getNextStartedActivity();
        // A start from the chip carries fromWidget true and the widget's own link as webUrl.
        assertTrue(widgetPage.getBooleanExtra("fromWidget", false));
        assertEquals("https://example.org/widget", widgetPage.getStringExtra("webUrl"));

        // the deep link's app opens only once the user unlocks
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("demoapp://story/2"));
        // A reader activity is registered for the deep link's VIEW intent, so the package manager
        // resolves that intent to an app.
        ResolveInfo reader = new ResolveInfo();
        reader.activityInfo = new ActivityInfo();
        reader.activityInfo.packageName = "org.example.reader";
        reader.activityInfo.name = "org.example.reader.Story";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, reader);
        MRecycleView pager = activity.findViewById(R.id.recycler_view);
        // One page on is w2, the page with the deep link.
        pager.scrollToPosition(page.getBindingAdapterPosition() + 1);
        TestServer.settle();
        ShadowKeyguardManager keyguard = shadowOf(app.getSystemService(KeyguardManager.class));
        // With the keyguard locked, the click below must not start anything yet.
        keyguard.setKeyguardLocked(true);
        assertTrue(page(activity).discoverView.performClick());
        assertNull(shadowOf(activity).getNextStartedActivity());
        keyguard.setKeyguardLocked(false);
        // Unlocking alone, with no further click, starts the deep link's app with the link as its
        // data.
        assertEquals("demoapp://story/2", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void theMenuLikesAndHidesThroughTheCacheAndAShortListAsksForMore() throws Exception {
        agree();
        save(wp("w1", "Sea", null, "Waves."), wp("w2", "Forest", null, "Green."), wp("w3", "Hill", null, "Up."));
        MgzWallpaperActivity activity = start();
        MagazineViewHolder page = page(activity);

        // The liked id is written to prefs after the popup closes, so the check polls.
        menu(page, R.id.like);
        assertTrue(await(() -> prefs.getString("mgz_like_ids", "").contains("w1")));

        // hidden: the page leaves the list; with fewer than 10 left the screen asks for more,
        // at most once in 2 minutes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        menu(page, R.id.hide);
        MainAdapter adapter = (MainAdapter) ((MRecycleView) activity.findViewById(R.id.recycler_view)).getAdapter();
        // Three saved wallpapers minus the hidden w1 leaves 2.
        assertEquals(2, adapter.getWallpaperCount());
        assertFalse(adapter.getList().stream().anyMatch(w -> w.getId().equals("w1")));
        assertTrue(await(() -> prefs.getString("mgz_hide_ids", "").contains("w1")));
        // page() is called again because the attached holder now shows another wallpaper; this
        // second hide leaves 1, still under 10, yet no second request is counted because it falls
        // within the same two minutes.
        menu(page(activity), R.id.hide);
        assertEquals(1, adapter.getWallpaperCount());
        assertEquals(1, requests.screen.stream().filter(TaskTag.TAG_REQUEST_BEAN_NOW::equals).count());
    }

    @Test
    public void theServiceLayerAndTheLockBarTurnTheMagazineAndItsLockscreenWallpapersOn() throws Exception {
        // The welcome is done but swipe-left is not turned on, so the magazine is off: the service
        // layer shows and the settings icon is gone.
        PreferenceStore.setWelcomeDone(true);
        WpSourceFactory.get(app).putBoolean("mgz_lockscreen_carousel_enabled", false);
        save(wp("w1", "Sea", null, "Waves."));
        MgzWallpaperActivity activity = start();

        View layer = activity.findViewById(R.id.open_service_layer);
        assertEquals(View.VISIBLE, layer.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.sp_setting).getVisibility());
        // Opening the service turns on swipe-left, broadcasts the change, turns on the carousel,
        // writes ribbon status 1 and sets mgz_activate_state, as checked below.
        assertTrue(layer.findViewById(R.id.service_layer_open).performClick());
        assertTrue(PreferenceStore.isSwipeLeftEnabled());
        // findFirst().get() throws if no broadcast with this action was sent, which fails the
        // test.
        Intent swipe = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.transsion.magazineservice.magazine.swipe.enable".equals(i.getAction())).findFirst().get();
        assertTrue(swipe.getBooleanExtra("swipe_enable", false));
        assertTrue(WpSourceFactory.get(app).getBoolean("mgz_lockscreen_carousel_enabled", false));
        assertEquals(1, WpSourceFactory.get(app).getInt("lockscreen_ribbon_status", 0));
        assertTrue(prefs.getBoolean("mgz_activate_state", false));
        assertTrue(await(() -> layer.getVisibility() == View.GONE));

        // the magazine is on but its lockscreen wallpapers are off: the bar offers them
        controller.pause().stop().destroy();
        // Swipe-left stays on from above, while the carousel and ribbon status are switched off
        // again before the second start.
        WpSourceFactory.get(app).putBoolean("mgz_lockscreen_carousel_enabled", false);
        WpSourceFactory.get(app).putInt("lockscreen_ribbon_status", 0);
        activity = start();
        View bar = activity.findViewById(R.id.open_lock_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertTrue(bar.findViewById(R.id.lock_bar_ok).performClick());
        assertTrue(WpSourceFactory.get(app).getBoolean("mgz_lockscreen_carousel_enabled", false));
        assertEquals(1, WpSourceFactory.get(app).getInt("lockscreen_ribbon_status", 0));
        assertTrue(await(() -> bar.getVisibility() == View.GONE));
    }

    @Test
    public void theSettingsIconOpensSettingsAndBackLeaves() throws Exception {
        agree();
        save(wp("w1", "Sea", null, "Waves."));
        MgzWallpaperActivity activity = start();

        // The settings screen is told its caller in "from"; mIsStartSetting is false on the first
        // click and true on the second.
        assertTrue(activity.findViewById(R.id.sp_setting).performClick());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.transsion.magazineservice.settings.MgzSettingsActivity", settings.getComponent().getClassName());
        assertEquals("MgzWallpaperActivity", settings.getStringExtra("from"));
        assertFalse(settings.getBooleanExtra("mIsStartSetting", true));
        activity.findViewById(R.id.sp_setting).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("mIsStartSetting", false));

        // With no prompt open, back finishes the screen.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(shadows = {Wallpapers.class, PlayUpdate.class}, instrumentedPackages = "com.google.android.play.core.appupdate")
    public void theUpdatePromptAsksTheServerShowsOncePerVersionAndOpensTheStore() throws Exception {
        agree();
        // This flag turns on the update check at start.
        prefs.putBoolean("key_need_check_update", true);
        TestServer.answer("/adAggreg/lockscreen/api/upgrade", "{\"data\":{\"dataVersion\":\"7\",\"title\":\"New magazine\","
                + "\"versionCode\":1513100,\"size\":\"12 MB\",\"details\":\"Faster pages.\"}}");
        save(wp("w1", "Sea", null, "Waves."));
        MgzWallpaperActivity activity = start();

        assertTrue(await(() -> activity.findViewById(R.id.update) != null));
        // The request body the prompt sent is checked, as well as the reply it showed.
        assertTrue(TestServer.body("/adAggreg/lockscreen/api/upgrade").contains("\"versionCode\":1513013"));
        assertEquals("New magazine", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        // The reply's dataVersion is stored; the second start finds "7" here and shows no prompt
        // for that version.
        assertEquals("7", prefs.getString("key_check_last_version", ""));
        // the first back only closes the prompt
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // The prompt is removed from the view tree, not just hidden, so findViewById returns null.
        assertNull(activity.findViewById(R.id.update));

        controller.pause().stop().destroy();
        MgzWallpaperActivity again = start();
        // The second start still asks the server, raising the count to 2, but the stored version
        // matches the reply.
        assertTrue(await(() -> TestServer.count("/adAggreg/lockscreen/api/upgrade") == 2));
        // Settling after the reply gives a prompt time to appear before the null check.
        TestServer.settle();
        assertNull(again.findViewById(R.id.update));

        // A new dataVersion, "8", differs from the stored "7", so the third start prompts again.
        TestServer.answer("/adAggreg/lockscreen/api/upgrade", "{\"data\":{\"dataVersion\":\"8\",\"title\":\"Newer\"}}");
        controller.pause().stop().destroy();
        MgzWallpaperActivity third = start();
        assertTrue(await(() -> third.findViewById(R.id.update) != null));
        // Clicking update opens the Play Store details page for the app's package and removes the
        // prompt.
        assertTrue(third.findViewById(R.id.update).performClick());
        assertEquals("https://play.google.com/store/apps/details?id=com.transsion.magazineservice.hios",
                shadowOf(third).getNextStartedActivity().getDataString());
        assertNull(third.findViewById(R.id.update));
    }

    @Test
    public void aTapOnThePictureTogglesFocusMode() throws Exception {
        agree();
        save(wp("w1", "Sea", null, "Waves."));
        MgzWallpaperActivity activity = start();
        MagazineViewHolder page = page(activity);
        View topBar = activity.findViewById(R.id.top_bar);

        assertTrue(page.newsImage.performClick());
        // One second on the main looper lets the hide animation end before visibility is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.INVISIBLE, topBar.getVisibility());
        assertEquals(View.INVISIBLE, page.magazineContainer.getVisibility());

        assertTrue(page.newsImage.performClick());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, topBar.getVisibility());
        // After the second tap, the page's text is back at full alpha and the top bar is visible
        // again.
        assertEquals(1f, page.magazineContainer.getAlpha(), 0f);
    }

    @Test
    public void focusModeHidesThePageSwipedTo() throws Exception {
        agree();
        save(wp("w1", "Sea", null, "Waves."), wp("w2", "Forest", null, "Green."));
        MgzWallpaperActivity activity = start();
        MagazineViewHolder first = page(activity);
        // Focus mode is turned on from the first page.
        assertTrue(first.newsImage.performClick());
        MRecycleView pager = activity.findViewById(R.id.recycler_view);
        pager.scrollToPosition(first.getBindingAdapterPosition() + 1);
        TestServer.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        MagazineViewHolder second = page(activity);
        assertEquals("w2", second.wallpaper.getId());
        // The page swiped to stays in focus mode, so its text container is already invisible.
        assertEquals(View.INVISIBLE, second.magazineContainer.getVisibility());
    }

    @Test
    public void theLockscreenPreviewEndsTwoMinutesAfterTheScreenStops() throws Exception {
        agree();
        save(wp("w1", "Sea", null, "Waves."));
        start();
        // The preview is marked attached once a page is shown.
        assertTrue(await(() -> WpSourceFactory.get(app).getBoolean(PreviewService.KEY_PREVIEW_ATTACHED, false)));
        // The activity is paused and stopped but not destroyed, so only the stop starts the
        // two-minute delay.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        // The default is true, so this passes only if false was actually written.
        assertFalse(WpSourceFactory.get(app).getBoolean(PreviewService.KEY_PREVIEW_ATTACHED, true));
        controller.destroy();
        // Cleared so tearDown does not destroy the activity a second time.
        controller = null;
    }

    /** The welcome is done and the magazine is on. */
    private static void agree() {
        PreferenceStore.setWelcomeDone(true);
        PreferenceStore.setSwipeLeftEnabled(true);
    }

    /**
     * Fails unless exactly one holder is attached, so callers always get the single page on
     * screen.
     */
    private static MagazineViewHolder page(MgzWallpaperActivity activity) {
        MainAdapter adapter = (MainAdapter) ((MRecycleView) activity.findViewById(R.id.recycler_view)).getAdapter();
        assertEquals(1, adapter.getAttachedHolders().size());
        return adapter.getAttachedHolders().get(0);
    }

    /**
     * Opens the page's bottom menu, clicks the item in the newest popup, requires the popup to
     * have closed and settles the work the click started.
     */
    private static void menu(MagazineViewHolder page, int item) throws Exception {
        assertTrue(page.bottomMenuButton.performClick());
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertTrue(popup.getContentView().findViewById(item).performClick());
        assertFalse(popup.isShowing());
        TestServer.settle();
    }

    private static boolean logged(String text) {
        // Searches every captured log message for the text as a substring, skipping entries whose
        // message is null.
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg != null && l.msg.contains(text));
    }

    /** The scheduler, noting what the screen asks of it; the app's other requests run as usual. */
    static class Requests extends TaskScheduler {
        /**
         * A copy-on-write list, so the activity may add tags from any thread while the test reads
         * the list.
         */
        final List<TaskTag> screen = new CopyOnWriteArrayList<>();

        @Override
        public void scheduleTask(TaskTag tag) {
            // skip(1) drops this method's own frame, so the next frame is the direct caller;
            // startsWith also matches the activity's nested and anonymous classes, whose names
            // continue after a "$".
            String caller = StackWalker.getInstance().walk(frames -> frames.skip(1).findFirst().get().getClassName());
            if (caller.startsWith(MgzWallpaperActivity.class.getName())) {
                screen.add(tag);
            } else {
                // Calls from any other class run the real scheduling.
                super.scheduleTask(tag);
            }
        }
    }

    /** Play says an update may be installed (its test double), so the prompt asks the server. */
    @Implements(AppUpdateManagerFactory.class)
    public static class PlayUpdate {
        @Implementation
        protected static AppUpdateManager create(Context context) {
            // The fake manager reports an available update with version code 1513100, installable
            // as an immediate update.
            FakeAppUpdateManager manager = new FakeAppUpdateManager(context);
            manager.setUpdateAvailable(1513100, AppUpdateType.IMMEDIATE);
            return manager;
        }
    }

    /** The system's wallpapers (MagazineManagerTest's) on a device that lets apps set them. */
    @Implements(WallpaperManager.class)
    public static class Wallpapers extends MagazineManagerTest.SystemWallpaper {
        @Implementation
        protected boolean isSetWallpaperAllowed() {
            return true;
        }
    }

    private MgzWallpaperActivity start() throws Exception {
        // The same two flags the lockscreen uses to start this screen.
        Intent intent = new Intent().setClassName(app.getPackageName(), MgzWallpaperActivity.class.getName())
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // shown, and its window gets the focus as on a device
        controller = Robolectric.buildActivity(MgzWallpaperActivity.class, intent).setup().windowFocusChanged(true);
        // Startup requests and posted work finish before the test looks at the screen.
        TestServer.settle();
        return controller.get();
    }

    /** A wallpaper of the config's source "demo", its picture 20 px wide, as a sync saves it. */
    private static OnlineWp wp(String id, String caption, String author, String content) throws Exception {
        // Fields as a sync fills them; img_md5 reuses the id, and both article URLs point at
        // TestServer.
        OnlineWp wp = new OnlineWp();
        wp.source = "demo";
        wp.magazine_id = id;
        wp.img_md5 = id;
        wp.sourceInterval = 1;
        wp.caption = caption;
        wp.author = author;
        wp.content = content;
        wp.magazine_url = TestServer.base() + "/article/" + id;
        wp.magazine_url_original = wp.magazine_url;
        // The picture goes to the path OnlineWpsPath gives for this id and source; mkdirs creates
        // the folder in case it is missing.
        wp.wallpaperPath = OnlineWpsPath.getOnlineImgFilePath(id, "demo");
        new File(wp.wallpaperPath).getParentFile().mkdirs();
        // 20 px wide, the width the first test waits for once the full picture is shown.
        Bitmap bitmap = Bitmap.createBitmap(20, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF2060A0);
        try (FileOutputStream out = new FileOutputStream(wp.wallpaperPath)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return wp;
    }

    private static void save(OnlineWp... wps) throws Exception {
        // The change is written off the calling thread, so the wait below polls until all wps are
        // listed on disk; only then does reloadWps load them into CreativeMgr.
        CreativeMgr.getInstance().onOnlineWpsChanged(Arrays.asList(wps), "demo");
        assertTrue(await(() -> saved() == wps.length));
        CreativeMgr.getInstance().reloadWps();
    }

    private static int saved() {
        try {
            // Any exception, such as the list not being readable yet, counts as 0, so the polling
            // wait keeps trying.
            return OnlineWpsParser.loadOnlineWps("demo").size();
        } catch (Exception e) {
            return 0;
        }
    }
}
