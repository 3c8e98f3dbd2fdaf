package app.lockscreen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import prefs.PreferenceStore;
import source.WpSource;
import source.WpSourceFactory;
import util.LockscreenSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SwitchUtil reads the store that the app's sync writes and the lockscreen plug-in shares. */
@RunWith(RobolectricTestRunner.class)
public class SwitchUtilTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void ribbonStateFollowsServerSwitchAndStoresUserDefault() {
        assertEquals("other", SwitchUtil.getLockscreenStatus(app));

        // what the ribbon-switch sync writes, and the lockscreen's window setting
        PreferenceStore.getInstance().putBoolean("lockscreen_ribbon_function_switch", true);
        Settings.Global.putInt(app.getContentResolver(), LockscreenSettings.OPEN_WINDOW_SETTING, 1);
        // the settings screen turns the carousel off through the shared store
        WpSourceFactory.get(app).putBoolean("mgz_lockscreen_carousel_enabled", false);

        assertEquals("open", SwitchUtil.getLockscreenStatus(app));
        // the first read with the function on stores the user switch as on, where the plug-in sees it
        WpSource pluginSide = WpSourceFactory.get(app);
        assertEquals(1, pluginSide.getInt("lockscreen_ribbon_status", -1));

        // and on again
        WpSourceFactory.get(app).putBoolean("mgz_lockscreen_carousel_enabled", true);
        assertTrue(SwitchUtil.isLSCarouselEnabled(app));
        assertEquals("lservice_open", SwitchUtil.getLockscreenStatus(app));
        assertFalse(SwitchUtil.isRibbonOnlyEnabled(app));
    }

    @Test
    public void userSwitchOffWinsAndFirstContentShowsOnce() {
        PreferenceStore.getInstance().putBoolean("lockscreen_ribbon_function_switch", true);
        Settings.Global.putInt(app.getContentResolver(), LockscreenSettings.OPEN_WINDOW_SETTING, 1);
        WpSourceFactory.get(app).putInt("lockscreen_ribbon_status", 0);
        // the carousel was never set: it counts as on unless Google Play's lockscreen service runs
        assertEquals("lservice_open", SwitchUtil.getLockscreenStatus(app));
        Settings.Global.putInt(app.getContentResolver(), "google_play_lservice_enabled", 1);

        assertEquals("close", SwitchUtil.getLockscreenStatus(app));
        assertTrue(SwitchUtil.shouldShowRibbonFirstContent(app));
        SwitchUtil.setRibbonFirstContentShown(app, true);
        assertFalse(SwitchUtil.shouldShowRibbonFirstContent(app));
    }
}
