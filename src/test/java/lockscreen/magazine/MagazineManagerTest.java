/*
 * Robolectric tests that start the lockscreen host example on a fresh activity, which binds the
 * magazine plug-in, then drive it the way the device would: screen-off and screen-on broadcasts,
 * changes to shared settings and preferences, taps, and the app's own cache, preview and widget
 * calls. Each image is a PNG whose width is its identity, so shownWidth on the LsHost tells which
 * wallpaper is on screen. State is shared across tests through static singletons (PreferenceStore,
 * CreativeMgr, TestServer, feature flags), so prepare resets and reseeds it before each test and
 * flags are restored in finally blocks. Setup order matters: saveOnline writes a source's list,
 * cache makes the app's cache list it, and only then does startHost bind. The nested
 * SystemWallpaper shadow supplies the system lock-screen picture.
 */
package lockscreen.magazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.transsion.lockscreen.custom.LsHost;
import com.transsion.lockscreen.custom.RibbonContentView;
import com.transsion.lockscreen.custom.RibbonEventView;
import com.transsion.lockscreen.wps.online.bean.OnlineWp;
import com.transsion.lockscreen.wps.online.bean.OnlineWpsPath;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import com.transsion.magazineservice.TestServer;
import com.transsion.magazineservice.creative.CreativeMgr;
import com.transsion.magazineservice.service.PreviewService;

import host.LockscreenHostExample;
import prefs.PreferenceStore;
import res.Ids;
import util.LockscreenSettings;
import webcache.WebPreCache;
import wplist.WallpaperListHelper;

/** The plug-in's jobs, driven as the host example drives MagazineManager, on what the app saved. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MagazineManagerTest.SystemWallpaper.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MagazineManagerTest {
    /**
     * The broadcast action whose receiver binding registers and unbinding removes; the first test
     * checks both through the shadow application's receiver list.
     */
    static final String WPS_CHANGED = "com.transsion.magazineservice.online.lockscreen.wps.changed";
    private Application app;
    /**
     * Set by startHost and stopped in tearDown; a test that stops the host itself sets it back to
     * null.
     */
    private LockscreenHostExample host;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each starts with the two built-ins, the ribbon switch on and
        // the window setting at 1.
        app = prepare();
    }

    /** The lockscreen's built-in wallpapers ("a" the default one) and the ribbon switched on. */
    static Application prepare() throws Exception {
        // Puts TestServer back in its reset state before anything is written, since it outlives
        // single tests.
        TestServer.reset();
        Application app = RuntimeEnvironment.getApplication();
        File builtins = WallpaperListHelper.getBuiltinDir();
        builtins.mkdirs();
        // Width 20 marks a.png, the image bind shows first; width 22 marks b.png, the one the
        // first sleep shows.
        writePng(new File(builtins, "a.png"), 20, 0xFF102030);
        writePng(new File(builtins, "b.png"), 22, 0xFF203040);
        // the server's switch and the lockscreen's window setting
        PreferenceStore.getInstance().putBoolean("lockscreen_ribbon_function_switch", true);
        Settings.Global.putInt(app.getContentResolver(), LockscreenSettings.OPEN_WINDOW_SETTING, 1);
        return app;
    }

    @After
    public void tearDown() {
        // Null when the test never started a host or already stopped it, as the first test does.
        if (host != null) {
            host.stop();
        }
    }

    @Test
    public void bindShowsTheDefaultWallpaperAndRibbonUnbindReleases() throws Exception {
        startHost();
        LsHost lsHost = host.getView().findViewById(Ids.ls_host);
        // 20 is the width of a.png, the default built-in.
        assertEquals(20, shownWidth(lsHost));
        ViewGroup container = (ViewGroup) lsHost.getParent();
        // The ribbon's event view is added as the last child of the LsHost's parent.
        assertTrue(container.getChildAt(container.getChildCount() - 1) instanceof RibbonEventView);
        assertTrue(host.getNotifications().get(0).startsWith("notifySysUiWpSwitched"));
        assertFalse(shadowOf(app).getReceiversForIntent(new Intent(WPS_CHANGED)).isEmpty());
        // carousel on: the lockscreen shows the magazine's wallpapers
        assertEquals(1, Settings.Global.getInt(app.getContentResolver(), "third_wallpaper_show_enable", -1));

        host.stop();
        host = null;
        // After unbindView the action has no receiver left.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(WPS_CHANGED)).isEmpty());
        // the app's own screen receivers stay
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_ON)).stream()
                .noneMatch(receiver -> receiver.getClass().getName().startsWith("lockscreen.")));
        // Unbinding also clears the image from the LsHost.
        assertNull(lsHost.getDrawable());
    }

    @Test
    public void goingToSleepShowsTheQueuesNextWallpaperWithinItsShowTime() throws Exception {
        // w2's show time is built from the current clock so it never includes now: at 10:15 it is
        // "12:15" to "13:15"; near midnight it wraps, e.g. 23:30 gives "01:30" to "02:30", which
        // still excludes now.
        LocalTime now = LocalTime.now();
        DateTimeFormatter hhmm = DateTimeFormatter.ofPattern("HH:mm");
        saveOnline("srcA", online("w1", 24, null, null),
                online("w2", 26, now.plusHours(2).format(hhmm), now.plusHours(3).format(hhmm)));
        cache("srcA");
        startHost();
        LsHost lsHost = host.getView().findViewById(Ids.ls_host);
        int notified = host.getNotifications().size();

        // The order traced by the sleeps below: b.png (22), then w1 (24), then w1 again because w2
        // is outside its show time.
        sleep();
        assertEquals(22, shownWidth(lsHost)); // the first pick, preloaded at bind
        sleep();
        assertEquals(24, shownWidth(lsHost));
        RibbonContentView ribbon = host.getView().findViewById(Ids.ribbon_content);
        assertEquals("https://example.org/w1", ribbon.getMagazineUrl());
        assertEquals("Caption w1", ((TextView) ((ViewGroup) ribbon.getChildAt(0)).getChildAt(0)).getText().toString());
        sleep();
        assertEquals(24, shownWidth(lsHost)); // w2 is out of its show time
        // At least one notification for each of the three sleeps.
        assertTrue(host.getNotifications().size() >= notified + 3);
        // Analytics are counted only after a screen-on broadcast and settle, from log lines tagged
        // Mgz.Analytics.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        settle();
        assertTrue(analytics("lockscreen_pv") >= 3);
        assertTrue(analytics("lockscreen_wp_show") >= 1);
    }

    @Test
    public void theLockscreensListIsWhatTheAppsCacheShows() throws Exception {
        startHost();
        lockscreen.wallpaper.WallpaperManager2 wallpapers = host.getManager().getWallpaperHelper();
        // Nothing of the app's is saved yet, so w1 is unknown.
        assertNull(wallpapers.findBgById("w1"));

        // saved, but of a source the config no longer names, or removed by the interval reply
        saveOnline("gone", online("w9", 28, null, null));
        // Maps source srcA to the ids to drop, here w2.
        PreferenceStore.getInstance().putString("config_remove_id", "{\"srcA\":[\"w2\"]}");
        saveOnline("srcA", online("w1", 24, null, null), online("w2", 26, null, null));
        cache("srcA");
        settle();
        // w1's colour comes from the bgRgb that online() sets.
        assertEquals("#FF336699", wallpapers.findBgById("w1"));
        assertNull(wallpapers.findBgById("w2"));
        assertNull(wallpapers.findBgById("w9"));
        // the image comes as the app's content uri
        LsHost lsHost = host.getView().findViewById(Ids.ls_host);
        sleep();
        sleep();
        // Two sleeps pass b.png and land on w1, width 24, read from the app's image.
        assertEquals(24, shownWidth(lsHost));
    }

    @Test
    public void aWallpaperHiddenInTheAppLeavesTheLockscreensQueue() throws Exception {
        saveOnline("srcA", online("w1", 24, null, null), online("w2", 26, null, null));
        cache("srcA");
        startHost();
        // Hides w1 in the app's cache; the lockscreen's queue must follow once settled.
        CreativeMgr.getInstance().updateShowState("srcA", "w1", false);
        settle();
        LsHost lsHost = host.getView().findViewById(Ids.ls_host);
        sleep();
        sleep();
        // With w1 gone the second sleep shows w2 (26) instead of w1 (24), and a third sleep keeps
        // w2.
        assertEquals(26, shownWidth(lsHost));
        sleep();
        assertEquals(26, shownWidth(lsHost));
    }

    @Test
    public void aTapOnTheRibbonBeforeItHasContentIsTheLockscreens() throws Exception {
        // no built-in wallpaper to show yet, so nothing else takes the ribbon away
        for (File file : WallpaperListHelper.getBuiltinDir().listFiles()) {
            // With the built-ins deleted, no wallpaper is ready at bind.
            file.delete();
        }
        startHost();
        ViewGroup container = (ViewGroup) host.getView();
        View ribbon = container.findViewById(Ids.ribbon_content);
        long time = android.os.SystemClock.uptimeMillis();
        // The tap goes to the ribbon's centre: half its width across and its top plus half its
        // height down.
        float x = ribbon.getWidth() / 2f;
        float y = ribbon.getY() + ribbon.getHeight() / 2f;
        container.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up 50 ms apart at one point make a tap.
        container.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
        assertEquals("com.transsion.magazineservice.wallpaper.MgzWallpaperActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theShippedDefaultWallpaperShowsBeforeAnySync() throws Exception {
        File builtins = WallpaperListHelper.getBuiltinDir();
        // Both test built-ins are removed so only what loadBuiltins copies can show.
        new File(builtins, "a.png").delete();
        new File(builtins, "b.png").delete();
        // the app's first load copies what it ships (this JVM's cache made its first load already)
        builtin.BuiltinWpLoader.loadBuiltins(new java.util.ArrayList<>(), false);
        startHost();
        // 90 is the width of the shipped default image.
        assertEquals(90, shownWidth(host.getView().findViewById(Ids.ls_host)));
    }

    @Test
    public void carouselOffShowsTheSystemWallpaperAndOnTheMagazinesDefault() throws Exception {
        // A 30-wide lock picture, so width 30 on screen means the system wallpaper shows.
        SystemWallpaper.lock = Bitmap.createBitmap(30, 60, Bitmap.Config.ARGB_8888);
        SystemWallpaper.lock.eraseColor(0xFF804020);
        // A static flag; the finally block turns it off again so later tests run without it.
        util.FeatureFlags.locationLayout = true;
        try {
            startHost();
            LsHost lsHost = host.getView().findViewById(Ids.ls_host);
            assertEquals(20, shownWidth(lsHost));

            // the settings screen turns the carousel off in the shared store
            source.WpSourceFactory.get(app).putBoolean("mgz_lockscreen_carousel_enabled", false);
            settle();
            assertEquals(30, shownWidth(lsHost));
            // the ribbon takes the colour the app finds in the system wallpaper
            assertEquals(wps.util.ColorUtil.toHexColor(palette.PaletteExtractor.extract(app, SystemWallpaper.lock).getRgb()),
                    lockscreen.ribbon.RibbonUtil.getRibbonColor());
            assertEquals(0, Settings.Global.getInt(app.getContentResolver(), "third_wallpaper_show_enable", -1));
            // last returns the newest matching notification, so this checks the switch just made.
            assertTrue(last("notifySysUiWpSwitchedOS145").contains("to_lock_wp_type=user_wp"));

            source.WpSourceFactory.get(app).putBoolean("mgz_lockscreen_carousel_enabled", true);
            settle();
            assertEquals(20, shownWidth(lsHost));
            assertEquals(1, Settings.Global.getInt(app.getContentResolver(), "third_wallpaper_show_enable", -1));
            assertTrue(last("notifySysUiWpSwitchedOS145").contains("to_lock_wp_type=magazine_wp"));
        } finally {
            util.FeatureFlags.locationLayout = false;
            SystemWallpaper.lock = null;
        }
    }

    @Test
    public void ribbonWidgetAndLockscreenClicksOpenTheAppsPages() throws Exception {
        saveOnline("srcA", online("w1", 24, null, null));
        cache("srcA");
        // The widget list is set before binding so the ribbon can pick it up.
        com.transsion.lockscreen.widget.LeftSlidWidgetMgr.INSTANCE.setLeftSlidWidgets(Arrays.asList(widget()));
        startHost();
        sleep();
        sleep();
        ViewGroup container = (ViewGroup) host.getView();
        RibbonEventView ribbon = (RibbonEventView) container.getChildAt(container.getChildCount() - 1);

        // A click on the ribbon opens the app's article page for the wallpaper shown, carrying its
        // url and id, and records the first click.
        assertTrue(ribbon.performClick());
        Intent article = shadowOf(app).getNextStartedActivity();
        assertEquals("com.transsion.magazineservice.wallpaper.ExploreActivity", article.getComponent().getClassName());
        assertEquals("https://example.org/w1", article.getStringExtra("webUrl"));
        assertEquals("w1", article.getStringExtra("wpId"));
        assertTrue(LockscreenSettings.isFirstClickDone(app));

        // The ribbon's control opens the widget's page, flagged as coming from the widget.
        assertTrue(ribbon.findViewById(Ids.ribbon_control).performClick());
        Intent widgetPage = shadowOf(app).getNextStartedActivity();
        assertTrue(widgetPage.getBooleanExtra("fromWidget", false));
        assertEquals("https://example.org/widget", widgetPage.getStringExtra("webUrl"));

        // A click on the host view itself opens the magazine wallpaper screen.
        host.getView().performClick();
        assertEquals("com.transsion.magazineservice.wallpaper.MgzWallpaperActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theAppDisabledByTheUserSwitchesTheHostToItsDefault() throws Exception {
        startHost();
        String pkg = app.getPackageName();
        // The app is disabled by the user, then a package-changed broadcast names it, as the
        // system sends.
        app.getPackageManager().setApplicationEnabledSetting(pkg, android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_CHANGED, android.net.Uri.parse("package:" + pkg))
                .putExtra(Intent.EXTRA_CHANGED_COMPONENT_NAME_LIST, new String[] {pkg}));
        settle();
        // wid=0 tells the host to go back to its own default wallpaper.
        assertEquals("notifySysUiWpSwitched Bundle[{wid=0}]", last("notifySysUiWpSwitched "));
        assertEquals(1, Settings.Global.getInt(app.getContentResolver(), "mgz_user_disable", -1));
        assertEquals(0, Settings.Global.getInt(app.getContentResolver(), "third_wallpaper_show_enable", -1));
    }

    @Test
    public void theAppsWidgetShowsOnTheRibbonWithItsIcon() throws Exception {
        saveOnline("srcA", online("w1", 24, null, null));
        cache("srcA");
        startHost();
        // the app's widget download finished
        new com.transsion.magazineservice.widget.DownloadCallback("lockscreen", new java.util.concurrent.atomic.AtomicReference<>(),
                new java.util.concurrent.atomic.AtomicBoolean(), 0, new java.util.concurrent.CountDownLatch(1))
                .onSuccess(Arrays.asList(widget()), 1, 1);
        settle();
        sleep();
        sleep();
        RibbonContentView ribbon = host.getView().findViewById(Ids.ribbon_content);
        assertEquals("wg1", ribbon.getWidget().getTraceId());
        // The widget area is the second child of the ribbon's first child; its first child holds
        // the icon.
        ViewGroup widgetArea = (ViewGroup) ((ViewGroup) ribbon.getChildAt(0)).getChildAt(1);
        assertEquals(View.VISIBLE, widgetArea.getVisibility());
        assertNotNull(((android.widget.ImageView) widgetArea.getChildAt(0)).getDrawable());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        settle();
        assertTrue(analytics("lockscreen_widget_show") >= 1);
    }

    @Test
    public void aShownWallpapersPvAndArticleGoBackToTheApp() throws Exception {
        // the app's start asks for its config first, under a scene of its own; then the app has
        // synced source "demo" (pages fetched ahead) and its magazine screen is open
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(TestServer.await(() -> TestServer.count("/adAggreg/lockscreen/api/source/v2") > 0));
        TestServer.storeConfig();
        // Turns on fetching pages ahead for source "demo".
        PreferenceStore.getInstance().putString("source_pre_cache_web", "{\"demo\":1}");
        TestServer.answer("/article/w1", "<html>w1</html>");
        OnlineWp w1 = online("w1", 24, null, null);
        // The article points at the test server, so its fetch shows in TestServer's request count.
        w1.magazine_url_original = TestServer.base() + "/article/w1";
        saveOnline("demo", w1);
        cache("demo");
        WebPreCache.init(app);
        try {
            startHost();
            sleep();
            sleep();
            // After w1 is shown the app's cache must record one page view for it.
            assertTrue(TestServer.await(() -> CreativeMgr.getInstance().obtainDataSync().first.get(0).historyPv == 1));
            assertTrue(TestServer.await(() -> TestServer.count("/article/w1") > 0));
        } finally {
            // Released in finally so the cache's init does not carry into later tests.
            WebPreCache.release(app);
        }
    }

    @Test
    public void theWallpaperScreensPreviewShowsUntilTheScreenDetaches() throws Exception {
        startHost();
        LsHost lsHost = host.getView().findViewById(Ids.ls_host);
        OnlineWp shown = online("p1", 30, null, null);
        // The preview image lives under the app's files folder with width 30, unlike any queued
        // image.
        shown.wallpaperPath = new File(app.getFilesDir(), "p1.png").getPath();
        writePng(new File(shown.wallpaperPath), 30, 0xFF445566);

        PreviewService.attach(app);
        PreviewService.preview(app, shown, true);
        settle();
        assertEquals(30, shownWidth(lsHost));
        PreviewService.detach(app);
        settle();
        // After detach the queue resumes with its next image, b.png (22).
        assertEquals(22, shownWidth(lsHost)); // the queue's next
    }

    @Test
    public void theAppListsTheLockscreensBuiltinsWithTheirIdsAndColours() throws Exception {
        // the cache lists the folder on its first load in a process (this JVM's came before a.png)
        java.lang.reflect.Field local = CreativeMgr.getInstance().getClass().getDeclaredField("localWps");
        local.setAccessible(true);
        ((List<?>) local.get(CreativeMgr.getInstance())).clear();
        CreativeMgr.getInstance().reloadWps();
        // the reload runs on the cache's own thread
        assertTrue(TestServer.await(() -> CreativeMgr.getInstance().obtainDataSync().first.size() == 3));
        List<OnlineWp> listed = CreativeMgr.getInstance().obtainDataSync().first;
        assertEquals(Arrays.asList("a", "b", "default"), listed.stream().map(OnlineWp::getId).collect(Collectors.toList()));
        // The first entry's path is the default wallpaper's path.
        assertEquals(WallpaperListHelper.getDefaultPath(), listed.get(0).wallpaperPath);
        // the colour the app extracts is stored under the key the lockscreen reads
        assertTrue(TestServer.await(() -> source.WpSourceFactory.get(app).getString("builtin_wp_color_b") != null));
    }

    /**
     * Scans every notification and keeps the latest one that starts with prefix; null when none
     * matches.
     */
    private String last(String prefix) {
        String found = null;
        for (String notification : host.getNotifications()) {
            if (notification.startsWith(prefix)) {
                found = notification;
            }
        }
        return found;
    }

    /**
     * A 12-pixel green icon written to disk, and a widget shown all day (00:00 to 23:59) under
     * trace id wg1.
     */
    private com.transsion.lockscreen.widget.WidgetBean widget() throws Exception {
        File icon = new File(app.getFilesDir(), "icons/wg1.png");
        icon.getParentFile().mkdirs();
        writePng(icon, 12, 0xFF00AA00);
        com.transsion.lockscreen.widget.WidgetBean widget = new com.transsion.lockscreen.widget.WidgetBean(
                "https://example.org/wg1.png", "https://example.org/widget", "Weather", "00:00", "23:59", icon.getPath());
        widget.setTraceId("wg1");
        return widget;
    }

    private void startHost() throws Exception {
        host = startHostExample();
    }

    /**
     * Binds on a set-up activity and waits until the plug-in's read of the app's list has run.
     */
    static LockscreenHostExample startHostExample() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LockscreenHostExample host = LockscreenHostExample.start(activity);
        settle();
        // the plug-in reads the app's list on the host's thread: let that read land
        java.util.concurrent.CountDownLatch read = new java.util.concurrent.CountDownLatch(1);
        android.os.Handler out = new android.os.Handler(host.getOutHandlerThread().getLooper());
        // The outer post runs after whatever the host thread already queued, and the inner post
        // waits behind anything those tasks queued in turn, so the countdown comes after the
        // plug-in's read.
        out.post(() -> out.post(read::countDown));
        // Fails the test instead of hanging if the host thread stalls past 10 seconds.
        assertTrue(read.await(10, java.util.concurrent.TimeUnit.SECONDS));
        settle();
        return host;
    }

    static void sleep() throws Exception {
        // A screen-off broadcast stands for the device going to sleep; settle lets the plug-in
        // react.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        settle();
    }

    static void settle() throws InterruptedException {
        // 25 rounds advance the main looper by 2.5 s in all, while the 10 ms real sleeps give
        // background threads about 250 ms to post their results.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    static int shownWidth(LsHost lsHost) {
        // Assumes the LsHost holds a BitmapDrawable; the width identifies which image it is.
        Bitmap bitmap = ((BitmapDrawable) lsHost.getDrawable()).getBitmap();
        return bitmap.getWidth();
    }

    static long analytics(String event) {
        // Counts messages that contain the event name after a space.
        return org.robolectric.shadows.ShadowLog.getLogsForTag("Mgz.Analytics").stream()
                .filter(item -> item.msg.contains(" " + event)).count();
    }

    static void writePng(File file, int width, int color) throws Exception {
        // Height is always 40; only width varies, and it is what tests compare.
        Bitmap bitmap = Bitmap.createBitmap(width, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** As the app's cache saves a source's list, with each image in its folder. */
    static void saveOnline(String source, OnlineWp... wps) throws Exception {
        for (OnlineWp wp : wps) {
            wp.source = source;
            // The image path comes from the md5 and source, and img_size is used as the image's
            // width.
            wp.wallpaperPath = OnlineWpsPath.getOnlineImgFilePath(wp.img_md5, source);
            new File(wp.wallpaperPath).getParentFile().mkdirs();
            writePng(new File(wp.wallpaperPath), (int) wp.img_size, 0xFF336699);
        }
        OnlineWpsPath.saveOnlineContent(Arrays.asList(wps), source, null);
    }

    /** As the app's cache holds a synced source: named in the app's config, its saved list read again. */
    static void cache(String source) throws Exception {
        PreferenceStore prefs = PreferenceStore.getInstance();
        // When no scene is stored, "t" is used, giving the config key "appTsOnlineConfigt".
        if (prefs.getString("mapping_config_scene", "").isEmpty()) {
            prefs.putString("mapping_config_scene", "t");
        }
        String key = "appTsOnlineConfig" + prefs.getString("mapping_config_scene", "");
        org.json.JSONArray config = new org.json.JSONArray(prefs.getString(key, "[]"));
        // A plain text check skips adding the source twice when it is already in the config.
        if (!config.toString().contains("\"" + source + "\"")) {
            prefs.putString(key, config.put(new org.json.JSONObject().put("source", source).put("request", new org.json.JSONObject())).toString());
        }
        CreativeMgr.getInstance().reloadWps();
        // Waits until the reloaded cache lists a wallpaper of this source.
        assertTrue(TestServer.await(() -> CreativeMgr.getInstance().obtainDataSync().first.stream().anyMatch(wp -> source.equals(wp.source))));
    }

    /**
     * Tests pass null start and end for a wallpaper with no show-time limit, and "HH:mm" strings
     * for a window.
     */
    static OnlineWp online(String id, int width, String start, String end) {
        OnlineWp wp = new OnlineWp();
        wp.magazine_id = id;
        wp.caption = "Caption " + id;
        wp.sourceInterval = 1;
        wp.magazine_url = "https://example.org/" + id;
        wp.img_md5 = "md5" + id;
        wp.img_size = width;
        wp.bgRgb = "#FF336699";
        wp.paletteVersion = 1;
        wp.lockscreenStartShow = start;
        wp.lockscreenEndShow = end;
        return wp;
    }

    /**
     * The device's wallpapers for these tests, as the system holds them: the lockscreen's picture
     * a test sets, read back as a file. (Robolectric's own WallpaperManager shadow cannot load on
     * SDK 35: it names a class of SDK 36.)
     */
    @org.robolectric.annotation.Implements(android.app.WallpaperManager.class)
    public static class SystemWallpaper {
        /**
         * Set by the carousel test and reset to null in its finally; null means no lock picture.
         */
        static Bitmap lock;

        @org.robolectric.annotation.Implementation
        protected boolean isWallpaperSupported() {
            return true;
        }

        @org.robolectric.annotation.Implementation
        protected android.app.WallpaperInfo getWallpaperInfo() {
            return null;
        }

        @org.robolectric.annotation.Implementation
        protected int getWallpaperId(int which) {
            // Id 1 when a lock picture is set, -1 otherwise, and -1 for any other flag.
            return which == android.app.WallpaperManager.FLAG_LOCK && lock != null ? 1 : -1;
        }

        @org.robolectric.annotation.Implementation
        protected android.os.ParcelFileDescriptor getWallpaperFile(int which) throws Exception {
            if (which != android.app.WallpaperManager.FLAG_LOCK || lock == null) {
                return null;
            }
            // A new temp file on each call, deleted when the JVM exits.
            File file = File.createTempFile("lock", ".png");
            file.deleteOnExit();
            try (FileOutputStream out = new FileOutputStream(file)) {
                lock.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return android.os.ParcelFileDescriptor.open(file, android.os.ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }
}
