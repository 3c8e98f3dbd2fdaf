/*
 * Exercises what the application sets going at start against the shared TestServer: hooks that
 * read reply headers, the delayed first config and interval requests, a repeat config request
 * after a locale change, and the image cleanup after the screen turns off. Each test resets the
 * server and sync state first. Delays are driven with runFor on the main looper's virtual clock,
 * while await polls in real time for replies that arrive on network threads.
 */
package com.transsion.magazineservice;

import static com.transsion.magazineservice.TestServer.answer;
import static com.transsion.magazineservice.TestServer.await;
import static com.transsion.magazineservice.TestServer.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;

import com.transsion.lockscreen.wps.online.bean.OnlineWpsPath;
import com.transsion.magazineservice.widget.WidgetIconDownloader;
import com.transsion.magazineservice.creative.FocusConfigManager;
import com.transsion.magazineservice.creative.OnlineSyncManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Locale;

import app.AppContextHolder;
import okhttp3.mockwebserver.MockResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import prefs.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class MsAppTest {
    /**
     * Paths the server matches on; TestServer compares the encoded path without its query, so
     * these must be exact.
     */
    private static final String CONFIG = "/adAggreg/lockscreen/api/source/v2";
    private static final String INTERVAL = "/adAggreg/lockscreen/api/interval";
    private static final String SCALE = "/adAggreg/api/lockscreenScale";

    @Before
    public void setUp() throws Exception {
        // reset lets the previous test's work finish, clears answers and recorded requests, and
        // re-creates the sync manager, so each count starts at zero.
        TestServer.reset();
    }

    /**
     * Advances the Robolectric main looper's clock by the given seconds and runs every task due in
     * that span, so delayed tasks posted by the app run without real waiting.
     */
    private static void runFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void startInstallsTheHeaderHooks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric has already created the application, and its start has put it into
        // AppContextHolder.
        assertSame(app, AppContextHolder.getContext());
        // The body carries empty data, so only the two headers can cause the follow-up requests
        // asserted below.
        answer(INTERVAL, new MockResponse().setBody("{\"status\":200,\"data\":{}}")
                .addHeader("X-Config-Md5", "m1").addHeader("x-ribbonSwitch", "r1"));
        // The scale request that x-ribbonSwitch sets off needs an answer, or the ribbon switch md5
        // would never be stored.
        answer(SCALE, "{\"status\":200,\"data\":{\"matched\":0,\"cctMatched\":0}}");
        OnlineSyncManager.getInstance().requestInterval(true);
        // X-Config-Md5 asks for the interval again, x-ribbonSwitch for the ribbon switch
        assertTrue(await(() -> count(INTERVAL) >= 2 && count(SCALE) >= 1));
        // The x-ribbonSwitch value "r1" ends up as the stored ribbon switch md5 once the scale
        // reply is handled.
        assertTrue(await(() -> "r1".equals(PreferenceStore.getInstance().getString("lockscreen_ribbon_switch_md5", ""))));
    }

    @Test
    public void schedulerAsksForConfigAndIntervalTwoSecondsAfterStart() throws Exception {
        // Only the config is answered; the interval request gets a 404 but still counts, because
        // the dispatcher records every request before answering.
        answer(CONFIG, TestServer.config(200, null));
        // Three seconds pass the two-second delay, and the exact counts of 1 show each request
        // goes out once.
        runFor(3);
        assertTrue(await(() -> count(CONFIG) == 1 && count(INTERVAL) == 1));
    }

    @Test
    public void localeChangeAsksForTheConfigAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Lets start-up work run first so a language mark is stored and the config count below is
        // a baseline.
        runFor(6);
        assertTrue(await(() -> !PreferenceStore.getInstance().getString("mgz_mark_language_changed", "").isEmpty()));
        long before = count(CONFIG);
        Locale old = Locale.getDefault();
        try {
            // Both the default locale and the configuration are changed, and the stored mark is
            // expected to become "fr".
            Locale.setDefault(Locale.FRANCE);
            Configuration config = new Configuration(app.getResources().getConfiguration());
            config.setLocale(Locale.FRANCE);
            app.onConfigurationChanged(config);
            runFor(2);
            // Two seconds after the change nothing has happened yet; the reaction is delayed
            // beyond that.
            assertFalse(FocusConfigManager.isFocusConfigChanged());
            // Four more seconds, six in all, bring both the changed flag and a further config
            // request.
            runFor(4);
            assertTrue(await(() -> FocusConfigManager.isFocusConfigChanged() && count(CONFIG) > before));
            assertEquals("fr", PreferenceStore.getInstance().getString("mgz_mark_language_changed", ""));
        } finally {
            // Restores the locale so later tests in the same JVM see the old default.
            Locale.setDefault(old);
        }
    }

    @Test
    public void screenOffCleansImagesNoListNames() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A source folder "old" whose list file is empty, so the orphan file below is named by no
        // list.
        File dir = new File(OnlineWpsPath.getSourcePath("old"));
        assertTrue(dir.mkdirs());
        new FileOutputStream(new File(dir, OnlineWpsPath.LIST_FILE)).write("[]".getBytes());
        File orphan = new File(dir, "orphan");
        new FileOutputStream(orphan).write(1);
        // the widget icons sit beside the sources, in a folder with no list: they stay
        File icon = new File(WidgetIconDownloader.ThreadPool.getFilePath("icon.png"));
        assertTrue(icon.getParentFile().mkdirs());
        new FileOutputStream(icon).write(1);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Five seconds after screen-off the orphan still exists: the cleanup is delayed longer
        // than that.
        runFor(5);
        assertTrue(orphan.exists());
        // Eleven seconds in all: the orphan is gone and the clean time has been stored.
        runFor(6);
        assertTrue(await(() -> !orphan.exists()));
        assertTrue(await(() -> PreferenceStore.getInstance().getLong("mgz_clean_wp_time", 0) > 0));
        assertTrue(icon.exists());
    }
}
