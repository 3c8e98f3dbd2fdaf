/*
 * Tests narrower lockscreen rules: WpsFilterRearranger's show-time window and its wallpaper
 * filter, a host started without receivers, ribbon tips while locked, unbinding a manager that was
 * never bound, the system wallpaper kept when the carousel is off, a throttle on list reloads
 * after unlock, and the ribbon lift while charging. Each test gets the app from
 * MagazineManagerTest.prepare(), and the tests that need a lockscreen start one through
 * MagazineManagerTest.startHostExample(). The helpers imported from MagazineManagerTest build,
 * save and cache online wallpapers and advance the host through sleep and settle. tearDown stops
 * any host left running and clears the static lock bitmap of the SystemWallpaper shadow.
 */
package lockscreen.magazine;

import static lockscreen.magazine.MagazineManagerTest.online;
import static lockscreen.magazine.MagazineManagerTest.saveOnline;
import static lockscreen.magazine.MagazineManagerTest.settle;
import static lockscreen.magazine.MagazineManagerTest.shownWidth;
import static lockscreen.magazine.MagazineManagerTest.sleep;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.transsion.lockscreen.custom.LsHost;
import com.transsion.lockscreen.custom.RibbonContentView;
import com.transsion.lockscreen.wps.online.bean.OnlineWp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import api.MagazineHost;
import host.LockscreenHostExample;
import lockscreen.ribbon.RibbonUtil;
import res.Ids;
import wps.util.WpsFilterRearranger;

/** The rules the lockscreen's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MagazineManagerTest.SystemWallpaper.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LockscreenRulesTest {
    private Application app;
    private LockscreenHostExample host;

    @Before
    public void setUp() throws Exception {
        app = MagazineManagerTest.prepare();
    }

    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        }
        // lock is static on the shadow, so clearing it keeps one test's bitmap out of the next.
        MagazineManagerTest.SystemWallpaper.lock = null;
    }

    @Test
    public void showTimeWindowHoldsItsDayPartAndCrossesMidnight() {
        // The window bounds are built relative to the current time; near midnight the first window
        // wraps, for example 23:30 to 01:30 at 00:30.
        DateTimeFormatter hhmm = DateTimeFormatter.ofPattern("HH:mm");
        LocalTime now = LocalTime.now();
        // The window from one hour before now to one hour after contains now, while the window
        // from one to two hours ahead does not.
        assertTrue(WpsFilterRearranger.isInTimeRange(now.minusHours(1).format(hhmm), now.plusHours(1).format(hhmm)));
        assertFalse(WpsFilterRearranger.isInTimeRange(now.plusHours(1).format(hhmm), now.plusHours(2).format(hhmm)));
        // a window that ends before it starts runs over midnight
        assertFalse(WpsFilterRearranger.isInTimeRange(now.plusHours(1).format(hhmm), now.minusHours(1).format(hhmm)));
        // without both ends it is all day
        assertTrue(WpsFilterRearranger.isInTimeRange("", now.minusHours(1).format(hhmm)));
    }

    @Test
    public void theFilterOffTheDesktopKeepsItsWallpapers() {
        // The last argument is false here, and the single wallpaper survives the filter.
        assertEquals(1, WpsFilterRearranger.wpFilter(java.util.Arrays.asList(online("w1", 24, null, null)), -1, false).size());
    }

    @Test
    public void aGroupOverItsCapIsLeftOutAfterAnUngroupedWallpaper() {
        OnlineWp capped = online("w2", 26, null, null);
        capped.groupId = "g1";
        // Two shows against a cap of 1 put the group over its cap; lastShowTime is the shadow
        // clock's current time.
        capped.groupMaxPv = 1;
        capped.showPv = 2;
        capped.lastShowTime = org.robolectric.shadows.ShadowSystem.currentTimeMillis();
        // The ungrouped w1 comes first and is kept, while the capped w2 is left out.
        assertFalse(WpsFilterRearranger.wpFilter(java.util.Arrays.asList(online("w1", 24, null, null), capped), -1, true).contains(capped));
    }

    @Test
    public void withoutReceiversTheLockscreenShowsAndUnbinds() throws Exception {
        // The flag is static, so the finally block turns it back on for the tests that follow.
        config.Features.receiverEnabled = false;
        try {
            host = MagazineManagerTest.startHostExample();
            // Passes as long as the host starts, sleeps and stops without throwing.
            sleep();
            host.stop();
            host = null;
        } finally {
            config.Features.receiverEnabled = true;
        }
    }

    @Test
    public void theFirstSwitchQueryWithTheCarouselOnShowsNoRibbonTips() throws Exception {
        // locked: the switch query is the only one at bind
        shadowOf(app.getSystemService(android.os.UserManager.class)).setUserUnlocked(false);
        host = MagazineManagerTest.startHostExample();
        // Binding while locked sends only the switch query, and with the carousel on it leaves the
        // ribbon tips off.
        assertFalse(RibbonUtil.isShowRibbonTips());
    }

    @Test
    public void unbindWithoutBindReleasesNothing() {
        // The thread is never started; the host's notification callbacks do nothing.
        HandlerThread thread = new HandlerThread("out");
        MagazineManager manager = new MagazineManager(new MagazineHost() {
            @Override
            public HandlerThread getOutHandlerThread() {
                return thread;
            }

            @Override
            public void notifySysUiWpSwitched(Bundle params) {
            }

            @Override
            public void notifySysUiWpSwitchedOS145(Bundle params) {
            }

            @Override
            public void notifySysUiRibbonYChangedOS15(int distanceFromBottom) {
            }
        });
        // unbindView returns true even with nothing bound, bindView(null) returns false, a
        // lockscreen click without a bound view does not throw, and a second unbind still returns
        // true.
        assertTrue(manager.unbindView());
        assertFalse(manager.bindView(null));
        manager.onLockscreenClicked();
        assertTrue(manager.unbindView());
    }

    @Test
    public void carouselOffWithTheRibbonOnKeepsTheSystemWallpaperAndColoursTheRibbon() throws Exception {
        // the carousel was never set and Google Play's lockscreen service runs: it is off
        Settings.Global.putInt(app.getContentResolver(), "google_play_lservice_enabled", 1);
        // The system lock bitmap is 30 px wide, so a shown width of 30 means the system wallpaper
        // is on screen.
        MagazineManagerTest.SystemWallpaper.lock = android.graphics.Bitmap.createBitmap(30, 60, android.graphics.Bitmap.Config.ARGB_8888);
        MagazineManagerTest.SystemWallpaper.lock.eraseColor(0xFF804020);
        saveOnline("srcA", online("w1", 24, null, null));
        MagazineManagerTest.cache("srcA");
        host = MagazineManagerTest.startHostExample();
        LsHost lsHost = host.getView().findViewById(Ids.ls_host);
        // the system wallpaper is read on the plug-in's thread
        assertTrue(com.transsion.magazineservice.TestServer.await(() -> lsHost.getDrawable() != null));
        assertEquals(30, shownWidth(lsHost));
        // Two sleeps do not switch to the cached online wallpaper; the width stays 30.
        sleep();
        sleep();
        assertEquals(30, shownWidth(lsHost));
        RibbonContentView ribbon = host.getView().findViewById(Ids.ribbon_content);
        assertEquals("https://example.org/w1", ribbon.getMagazineUrl());
        // The ribbon still carries w1's magazine URL, with the only_enable_ribbon_switch flag set
        // in its content data.
        assertTrue(ribbon.getContentData().getBoolean("only_enable_ribbon_switch"));
        // The ribbon colour is the palette colour extracted from the system lock bitmap, written
        // as hex.
        assertEquals(wps.util.ColorUtil.toHexColor(palette.PaletteExtractor.extract(app, MagazineManagerTest.SystemWallpaper.lock).getRgb()),
                RibbonUtil.getRibbonColor());

        // and with the ribbon off too, going to sleep changes nothing
        Settings.Global.putInt(app.getContentResolver(), util.LockscreenSettings.OPEN_WINDOW_SETTING, 0);
        source.WpSourceFactory.get(app).putInt("lockscreen_ribbon_status", 0);
        settle();
        int notified = host.getNotifications().size();
        sleep();
        assertEquals(30, shownWidth(lsHost));
        // The sleep adds exactly one notification and leaves the shown width at 30.
        assertEquals(notified + 1, host.getNotifications().size());
    }

    @Test
    public void unlockReloadsTheAppsListAtMostOncePerMinute() throws Exception {
        saveOnline("srcA", online("w1", 24, null, null), online("w2", 26, null, null));
        MagazineManagerTest.cache("srcA");
        host = MagazineManagerTest.startHostExample();
        // w1's background colour is found while w1 is in the list.
        assertEquals("#FF336699", host.getManager().getWallpaperHelper().findBgById("w1"));
        // the interval reply removes w1: the app's list changes, nothing tells the lockscreen
        prefs.PreferenceStore.getInstance().putString("config_remove_id", "{\"srcA\":[\"w1\"]}");
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        settle();
        // An unlock this soon after start does not reload the list, so w1 is still found.
        assertEquals("#FF336699", host.getManager().getWallpaperHelper().findBgById("w1"));

        // 61 seconds, just past one minute, so the next unlock reloads the list without w1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        settle();
        assertNull(host.getManager().getWallpaperHelper().findBgById("w1"));
    }

    @Test
    public void chargingLiftsTheRibbonAboveTheBatteryTip() throws Exception {
        host = MagazineManagerTest.startHostExample();
        ViewGroup container = (ViewGroup) host.getView();
        // The ribbon is taken to be the container's last child.
        View ribbon = container.getChildAt(container.getChildCount() - 1);
        // The lift is this dimension; a lifted ribbon sits at its negative.
        float lift = app.getResources().getDimension(com.transsion.magazineservice.hios.R.dimen.ribbon_low_location_trans_y);

        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50));
        settle();
        // before the first battery news the level reads 0: low, and discharging is no transition
        assertEquals(-lift, ribbon.getTranslationY(), 0.5f);
        // Screen-on while still discharging brings the ribbon back to 0.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        settle();
        assertEquals(0f, ribbon.getTranslationY(), 0.5f);

        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50));
        settle();
        // Charging at level 50 lifts the ribbon by the full dimension again; the 0.5 tolerance
        // allows for float rounding.
        assertEquals(-lift, ribbon.getTranslationY(), 0.5f);
    }
}
