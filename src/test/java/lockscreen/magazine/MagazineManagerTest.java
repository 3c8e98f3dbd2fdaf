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
import android.view.View;
import android.view.ViewGroup;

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

import app.AppContextHolder;
import host.LockscreenHostExample;
import prefs.PreferenceStore;
import res.Ids;
import util.LockscreenSettings;
import wplist.WallpaperListHelper;

/** The plug-in's jobs, driven as the host example drives MagazineManager, on what the app saved. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MagazineManagerTest {
    static final String WPS_CHANGED = "com.transsion.magazineservice.online.lockscreen.wps.changed";
    private Application app;
    private LockscreenHostExample host;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppContextHolder.init(app);
        // the lockscreen's built-in wallpapers: "a" is the default one
        File builtins = WallpaperListHelper.getBuiltinDir();
        builtins.mkdirs();
        writePng(new File(builtins, "a.png"), 20, 0xFF102030);
        writePng(new File(builtins, "b.png"), 22, 0xFF203040);
        // the ribbon is on (server switch + the lockscreen's window setting)
        PreferenceStore.getInstance().putBoolean("lockscreen_ribbon_function_switch", true);
        Settings.Global.putInt(app.getContentResolver(), LockscreenSettings.OPEN_WINDOW_SETTING, 1);
    }

    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        }
    }

    @Test
    public void bindShowsTheDefaultWallpaperAndRibbonUnbindReleases() throws Exception {
        startHost();
        LsHost lsHost = host.getView().findViewById(Ids.ls_host);
        assertEquals(20, shownWidth(lsHost));
        ViewGroup container = (ViewGroup) lsHost.getParent();
        assertTrue(container.getChildAt(container.getChildCount() - 1) instanceof RibbonEventView);
        assertTrue(host.getNotifications().get(0).startsWith("notifySysUiWpSwitched"));
        assertFalse(shadowOf(app).getReceiversForIntent(new Intent(WPS_CHANGED)).isEmpty());
        // carousel on: the lockscreen shows the magazine's wallpapers
        assertEquals(1, Settings.Global.getInt(app.getContentResolver(), "third_wallpaper_show_enable", -1));

        host.stop();
        host = null;
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(WPS_CHANGED)).isEmpty());
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_ON)).isEmpty());
        assertNull(lsHost.getDrawable());
    }

    @Test
    public void goingToSleepShowsTheQueuesNextWallpaperWithinItsShowTime() throws Exception {
        LocalTime now = LocalTime.now();
        DateTimeFormatter hhmm = DateTimeFormatter.ofPattern("HH:mm");
        saveOnline("srcA", online("w1", 24, null, null),
                online("w2", 26, now.plusHours(2).format(hhmm), now.plusHours(3).format(hhmm)));
        startHost();
        LsHost lsHost = host.getView().findViewById(Ids.ls_host);
        int notified = host.getNotifications().size();

        sleep();
        assertEquals(22, shownWidth(lsHost)); // the first pick, preloaded at bind
        sleep();
        assertEquals(24, shownWidth(lsHost));
        RibbonContentView ribbon = host.getView().findViewById(Ids.ribbon_content);
        assertEquals("https://example.org/w1", ribbon.getMagazineUrl());
        sleep();
        assertEquals(24, shownWidth(lsHost)); // w2 is out of its show time
        assertTrue(host.getNotifications().size() >= notified + 3);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        settle();
        assertTrue(analytics("lockscreen_pv") >= 3);
        assertTrue(analytics("lockscreen_wp_show") >= 1);
    }

    private void startHost() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        host = LockscreenHostExample.start(activity);
        settle();
    }

    private void sleep() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        settle();
    }

    static void settle() throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    static int shownWidth(LsHost lsHost) {
        Bitmap bitmap = ((BitmapDrawable) lsHost.getDrawable()).getBitmap();
        return bitmap.getWidth();
    }

    static long analytics(String event) {
        return org.robolectric.shadows.ShadowLog.getLogsForTag("Mgz.Analytics").stream()
                .filter(item -> item.msg.contains(" " + event)).count();
    }

    static void writePng(File file, int width, int color) throws Exception {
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
            wp.wallpaperPath = OnlineWpsPath.getOnlineImgFilePath(wp.img_md5, source);
            new File(wp.wallpaperPath).getParentFile().mkdirs();
            writePng(new File(wp.wallpaperPath), (int) wp.img_size, 0xFF336699);
        }
        OnlineWpsPath.saveOnlineContent(Arrays.asList(wps), source, null);
    }

    static OnlineWp online(String id, int width, String start, String end) {
        OnlineWp wp = new OnlineWp();
        wp.magazine_id = id;
        wp.magazine_url = "https://example.org/" + id;
        wp.img_md5 = "md5" + id;
        wp.img_size = width;
        wp.bgRgb = "#FF336699";
        wp.paletteVersion = 1;
        wp.lockscreenStartShow = start;
        wp.lockscreenEndShow = end;
        return wp;
    }
}
