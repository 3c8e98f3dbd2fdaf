/*
 * Drives the settings screen, and the channel, about and display screens it opens, through
 * Robolectric, checking views, stored preferences, wallpaper-source values, sent broadcasts and
 * shown dialogs. Each test builds an activity with launch or start, either with no origin or
 * tagged as opened from the magazine, and then taps through click so the shared double-tap guard
 * never swallows a tap. The feature and compat flags and the fake Play Store manager are static
 * and shared by all tests, so tearDown puts them back after each one. Asynchronous work, such as
 * cache cleaning and image loading, is waited on with await, which keeps idling the main looper.
 */
package com.transsion.magazineservice.settings;

import static com.transsion.magazineservice.settings.MgzSettingsActivity.TYPE_FROM_MGZ;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;
import com.transsion.lockscreen.wps.online.bean.OnlineWpsPath;
import com.transsion.magazineservice.hios.R;

import java.io.File;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import opener.ClickGuard;
import prefs.PreferenceStore;
import source.WpSource;
import source.WpSourceFactory;
import feature.FeatureManager;
import flags.AppFlags;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/**
 * The settings screen and the screens it opens, started as the app starts them. Its own sandbox
 * (the Play Store shadow) must not load TestServer: that would point debug.magazine.server, a
 * property of the whole JVM, at a second server that the other tests do not answer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MgzSettingsActivityTest.PlayStore.class)
public class MgzSettingsActivityTest {
    /**
     * Key of the carousel flag in the wallpaper source; both the settings screen and the display
     * screen read and write it.
     */
    private static final String CAROUSEL = "mgz_lockscreen_carousel_enabled";
    private static final String SWIPE = MgzSettingsActivity.BROADCAST_MAGAZINE_SWIPE_ENABLE;
    /**
     * Set before each test because Robolectric gives every test a new application.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // These static flags outlive a test, so each one is restored here; a test that turned the
        // feature off or compat mode on would otherwise change the rows the next test sees.
        FeatureManager.enabled = true;
        AppFlags.isCompatMode = false;
        // Back to null so the shadow falls through to the real factory in tests that set no fake.
        PlayStore.manager = null;
    }

    private static ActivityController<MgzSettingsActivity> launch(String from) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MgzSettingsActivity.class);
        // setup() runs create, start, post-create, resume and visible, so the returned screen is
        // laid out; a null origin leaves the from extra out entirely, which is how the launcher
        // opens the screen.
        return Robolectric.buildActivity(MgzSettingsActivity.class, from == null ? intent : intent.putExtra("from", from)).setup();
    }

    private static MgzSettingsActivity start(String from) {
        return launch(from).get();
    }

    /** A user's tap: the double-tap guard counts from the last accepted tap of any test. */
    private static void click(View view) throws Exception {
        // The field is static, hence the null target below; halving Long.MIN_VALUE keeps a current
        // time minus it from wrapping past Long.MAX_VALUE, so the guard sees a huge gap and
        // accepts the tap.
        Field last = ClickGuard.class.getDeclaredField("lastAccepted");
        last.setAccessible(true);
        last.setLong(null, Long.MIN_VALUE / 2);
        view.performClick();
        // Idling runs whatever the tap posted to the main looper, such as showing a dialog or
        // writing preferences, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity activity, int id) throws Exception {
        click(activity.findViewById(id));
    }

    /** Runs the main looper until the condition holds (5 s of real time at most). */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        // 250 rounds with a 20 ms sleep give the 5 s bound; the sleep lets background threads
        // progress, and idling delivers whatever they posted back.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more so that a condition which turned true in the last round still counts.
        return condition.getAsBoolean();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static boolean checked(Activity activity, int id) {
        // Only for ids whose view is a Switch; any other view throws ClassCastException.
        return ((Switch) activity.findViewById(id)).isChecked();
    }

    private void screenOff() {
        // The power manager is set non-interactive and the broadcast is also sent, so a screen
        // that checks either one sees the screen off; idling delivers the broadcast to registered
        // receivers.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void noNetwork() {
        // A null active network is how the settings screens are made to see no connection.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog was ever shown or the latest one is dismissed, so assertNull means
        // nothing is on screen.
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }

    /** The swipe-enable values sent to the system UI, oldest first. */
    private List<Boolean> swipeBroadcasts() {
        // Every broadcast the application sent, filtered to the swipe action; a missing extra
        // reads as false.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> SWIPE.equals(i.getAction()))
                .map(i -> i.getBooleanExtra(MgzSettingsActivity.BROADCAST_MAGAZINE_SWIPE_ENABLE_VAL, false))
                .collect(Collectors.toList());
    }

    @Test
    public void opensWithItsRowsAndClosesOnScreenOffWhenOpenedFromTheMagazine() {
        MgzSettingsActivity launcher = start(null);
        assertTrue(shown(launcher, R.id.rl_main_switch));
        assertTrue(shown(launcher, R.id.display_setting));
        assertTrue(shown(launcher, R.id.ll_about_app));
        assertFalse(shown(launcher, R.id.channel_subscribe));
        // a carousel never set counts as on
        assertTrue(checked(launcher, R.id.main_switch));
        assertEquals("Check for updates", ((TextView) launcher.findViewById(R.id.mgz_version_title)).getText().toString());

        // Both screens stay alive together, so one screen-off broadcast shows that only the screen
        // opened from the magazine closes.
        MgzSettingsActivity magazine = start(TYPE_FROM_MGZ);
        assertFalse(shown(magazine, R.id.rl_main_switch));
        screenOff();
        assertTrue(magazine.isFinishing());
        assertFalse(launcher.isFinishing());
    }

    @Test
    public void rowsFollowTheFeatureTheCompatModeAndTheCombinedState() {
        FeatureManager.enabled = false;
        // With the feature off, neither the main switch nor the display row is offered.
        MgzSettingsActivity noFeature = start(null);
        assertFalse(shown(noFeature, R.id.rl_main_switch));
        assertFalse(shown(noFeature, R.id.display_setting));

        FeatureManager.enabled = true;
        AppFlags.isCompatMode = true;
        // Written before launch through the same source the plugin side reads, so the screen
        // starts with the carousel off.
        WpSourceFactory.get(app).putBoolean(CAROUSEL, false);
        MgzSettingsActivity compat = start(TYPE_FROM_MGZ);
        // Compat mode shows the main switch even when the screen is opened from the magazine,
        // unlike the first test, and it hides the about row.
        assertTrue(shown(compat, R.id.rl_main_switch));
        assertFalse(shown(compat, R.id.ll_about_app));

        // Google Play's lockscreen service keeps the carousel from counting; the swipe page counts
        AppFlags.isCompatMode = false;
        WpSourceFactory.get(app).putBoolean(CAROUSEL, true);
        Settings.Global.putInt(app.getContentResolver(), "google_play_lservice_enabled", 1);
        ActivityController<MgzSettingsActivity> controller = launch(null);
        assertFalse(checked(controller.get(), R.id.main_switch));
        // Written after the screen is up, so only pause and resume can pick it up; the checked
        // state is therefore read again on resume.
        Settings.Global.putInt(app.getContentResolver(), "magazine_service_swipe_enable", 1);
        controller.pause().resume();
        assertTrue(checked(controller.get(), R.id.main_switch));
    }

    @Test
    public void mainSwitchAsksForPrivacyFirstThenWritesEveryPlace() throws Exception {
        WpSourceFactory.get(app).putBoolean(CAROUSEL, false);
        // An image file in the demo source's directory, next to a list file that holds an empty
        // JSON array, so no saved list names the image and cache cleaning must remove it.
        File orphan = new File(OnlineWpsPath.getSourcePath("demo"), "orphan");
        assertTrue(orphan.getParentFile().mkdirs() && orphan.createNewFile());
        Files.write(new File(orphan.getParentFile(), OnlineWpsPath.LIST_FILE).toPath(), "[]".getBytes());
        MgzSettingsActivity activity = start(null);
        assertFalse(checked(activity, R.id.main_switch));

        // With the carousel off and privacy not yet accepted, the first tap shows the privacy
        // dialog and leaves the switch untouched.
        click(activity, R.id.rl_main_switch);
        AlertDialog privacy = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(privacy.isShowing());
        assertFalse(checked(activity, R.id.main_switch));
        // Accepting is what turns the switch on; the four writes checked below all follow from
        // this single tap.
        click(privacy.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(PreferenceStore.isPrivacyOpen());
        assertTrue(checked(activity, R.id.main_switch));
        WpSource pluginSide = WpSourceFactory.get(app);
        assertTrue(pluginSide.getBoolean(CAROUSEL, false));
        assertEquals(1, pluginSide.getInt("lockscreen_ribbon_status", -1));
        assertEquals(1, PreferenceStore.getInt("mgz_is_open_app", -1));
        assertEquals(List.of(true), swipeBroadcasts());
        // the cache cleans: an image no saved list names goes
        assertTrue(await(() -> !orphan.exists()));

        // Privacy is accepted now, so the second tap turns everything off directly, with no
        // dialog.
        click(activity, R.id.rl_main_switch);
        assertFalse(checked(activity, R.id.main_switch));
        assertFalse(pluginSide.getBoolean(CAROUSEL, true));
        assertEquals(0, pluginSide.getInt("lockscreen_ribbon_status", -1));
        assertEquals(0, PreferenceStore.getInt("mgz_is_open_app", -1));
        assertEquals(List.of(true, false), swipeBroadcasts());
        // The about row is hidden once the switch is off.
        assertFalse(shown(activity, R.id.ll_about_app));
    }

    @Test
    public void versionCheckFailsQuietlyWithoutPlayStoreAndNeedsTheNetwork() throws Exception {
        // No fake manager is set, so the real factory runs and, with no Play Store in the sandbox,
        // the update check fails.
        MgzSettingsActivity activity = start(null);
        click(activity, R.id.current_version);
        // A failed check must stay silent: no dialog, no red point and no store page opened.
        assertNull(dialogMessage());
        assertFalse(shown(activity, R.id.mgz_version_red_point));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // the failed check left the row unchecked: the next tap checks again, offline this time
        noNetwork();
        click(activity, R.id.current_version);
        assertEquals(activity.getString(R.string.net_err), dialogMessage());
    }

    /** The Play Store's answer where a test gives one; else the library's own (no Play Store here). */
    @Implements(AppUpdateManagerFactory.class)
    public static class PlayStore {
        /**
         * Static so a test can set it before the screen calls the factory; reset in tearDown.
         */
        static FakeAppUpdateManager manager;

        @Implementation
        protected static AppUpdateManager create(Context context) {
            // Falls back to the real static create through the reflector; @Direct calls the
            // original method rather than this shadow, which would otherwise call itself.
            return manager != null ? manager : reflector(Real.class).create(context);
        }

        @ForType(AppUpdateManagerFactory.class)
        interface Real {
            @Static
            @Direct
            AppUpdateManager create(Context context);
        }
    }

    @Test
    public void versionRowShowsTheRedPointAndOpensTheStoreOrSaysNoNewVersion() throws Exception {
        PlayStore.manager = new FakeAppUpdateManager(app);
        // Version code 2 with the immediate update type makes the fake report an available update.
        PlayStore.manager.setUpdateAvailable(2, AppUpdateType.IMMEDIATE);
        MgzSettingsActivity update = start(null);
        assertTrue(shown(update, R.id.mgz_version_red_point));
        click(update, R.id.current_version);
        // The tap opens the store listing as a VIEW intent on the Play Store web host.
        Intent store = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("play.google.com", store.getData().getHost());

        // A new screen is built after the change, since the red point is already set by the time
        // start returns.
        PlayStore.manager.setUpdateNotAvailable();
        MgzSettingsActivity latest = start(null);
        assertFalse(shown(latest, R.id.mgz_version_red_point));
        click(latest, R.id.current_version);
        assertEquals(latest.getString(R.string.no_new_version_tip), dialogMessage());
    }

    @Test
    public void channelRowOpensTheChannelsWhichSaveTheChoiceOrTellsOfNoNetwork() throws Exception {
        // The offered channels, as a JSON array of ids and titles; the saved selection below holds
        // only News.
        PreferenceStore.getInstance().putString("mgz_channel_list",
                "[{\"id\":\"1\",\"title\":\"News\"},{\"id\":\"2\",\"title\":\"Sport\"}]");
        PreferenceStore.getInstance().putString("mgz_channel", "[{\"id\":\"1\",\"title\":\"News\"}]");
        MgzSettingsActivity settings = start(null);
        TextView summary = settings.findViewById(R.id.channel_subscribe).findViewById(R.id.settings_item_summary);
        // The row summary shows the titles in the saved selection.
        assertEquals("News", summary.getText().toString());

        click(settings, R.id.channel_subscribe);
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(ChannelActivity.class.getName(), next.getComponent().getClassName());
        // The started intent is built into a real ChannelActivity so that its list can be tapped.
        ChannelActivity channels = Robolectric.buildActivity(ChannelActivity.class, next).setup().get();
        RecyclerView list = channels.findViewById(R.id.channel_list);
        assertEquals(2, list.getChildCount());
        // The first row, News, is checked because it is in the saved selection.
        assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.channel_check)).isChecked());
        click(list.getChildAt(1));
        // Tapping Sport appends id 2 after id 1 in the saved selection.
        assertEquals(List.of("1", "2"), ids(PreferenceStore.getInstance().getString("mgz_channel", "")));
        assertTrue(PreferenceStore.getInstance().getBoolean("MGZ_NEED_POST_CHANNEL"));

        // Offline, the channel row shows the network error instead of opening anything.
        noNetwork();
        click(settings, R.id.channel_subscribe);
        assertEquals(settings.getString(R.string.net_err), dialogMessage());
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    private static List<String> ids(String json) {
        // Parses the stored JSON array with fastjson and keeps each object's id in order, so the
        // assertions compare ids and ignore titles.
        return com.alibaba.fastjson.JSON.parseArray(json).stream()
                .map(o -> ((com.alibaba.fastjson.JSONObject) o).getString("id")).collect(Collectors.toList());
    }

    @Test
    public void aSelectionNoLongerOfferedIsDropped() {
        PreferenceStore.getInstance().putString("mgz_channel_list", "[{\"id\":\"1\",\"title\":\"News\"}]");
        PreferenceStore.getInstance().putString("mgz_channel", "[{\"id\":\"9\",\"title\":\"Gone\"}]");
        start(null);
        // Id 9 is not among the offered ids, so starting the screen rewrites the selection to an
        // empty array.
        assertEquals("[]", PreferenceStore.getInstance().getString("mgz_channel", ""));
    }

    @Test
    public void aboutUsShowsTheFiveScreenshots() throws Exception {
        MgzSettingsActivity settings = start(null);
        click(settings, R.id.about_us);
        Intent next = shadowOf(settings).getNextStartedActivity();
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class, next).setup().get();
        RecyclerView shots = about.findViewById(R.id.about_screenshots);
        // The adapter holds five screenshots, but only laid-out children exist as views, hence
        // getChildAt(0) for the first.
        assertEquals(5, shots.getAdapter().getItemCount());
        View first = shots.getChildAt(0);
        // The first item is offset by its own left-margin dimension.
        assertEquals(about.getResources().getDimensionPixelSize(R.dimen.about_first_margin_left), first.getLeft());
        android.widget.ImageView image = first.findViewById(R.id.iv_screenshot);
        // The image is set after an asynchronous load, so the test waits until a drawable appears.
        assertTrue(await(() -> image.getDrawable() != null));
    }

    @Test
    public void displaySettingGetsTheOriginAndSwitchesEachPlace() throws Exception {
        MgzSettingsActivity settings = start(TYPE_FROM_MGZ);
        click(settings, R.id.display_setting);
        Intent next = shadowOf(settings).getNextStartedActivity();
        // The origin is passed on to the display screen.
        assertEquals(TYPE_FROM_MGZ, next.getStringExtra("from"));
        DisplaySettingActivity display = Robolectric.buildActivity(DisplaySettingActivity.class, next).setup().get();
        // the ribbon is not offered here (its function is off), the others are
        assertTrue(shown(display, R.id.display_carousel) && checked(display, R.id.display_carousel_switch));
        assertFalse(shown(display, R.id.display_ribbon));
        assertFalse(checked(display, R.id.display_swipe_switch));

        // Tapping the row, not the switch itself, turns the carousel off in the wallpaper source.
        click(display, R.id.display_carousel);
        assertFalse(WpSourceFactory.get(app).getBoolean(CAROUSEL, true));
        click(display, R.id.display_swipe);
        // The swipe toggle writes the same open flag and sends the same broadcast as the main
        // switch.
        assertEquals(1, PreferenceStore.getInt("mgz_is_open_app", -1));
        assertEquals(List.of(true), swipeBroadcasts());
        screenOff();
        // Opened with the magazine origin, the display screen also closes on screen off.
        assertTrue(display.isFinishing());
    }

    @Test
    public void backLeavesTheTaskUnlessOpenedFromTheMagazineWithItsSceneOn() throws Exception {
        MgzSettingsActivity launcher = start(null);
        click(launcher, R.id.img_back);
        assertTrue(launcher.isFinishing());
        // From the launcher, the screen finishes without the activity_in enter transition.
        assertNotEquals(R.anim.activity_in, shadowOf(launcher).getPendingTransitionEnterAnimationResourceId());

        // With the swipe-left scene on and a magazine origin, back closes the screen with the
        // activity_in enter transition instead.
        PreferenceStore.setSwipeLeftEnabled(true);
        MgzSettingsActivity magazine = start(TYPE_FROM_MGZ);
        click(magazine, R.id.img_back);
        assertTrue(magazine.isFinishing());
        assertEquals(R.anim.activity_in, shadowOf(magazine).getPendingTransitionEnterAnimationResourceId());
    }

    @Test
    public void aNewIntentFromTheMagazineIsRead() {
        ActivityController<MgzSettingsActivity> controller = launch(null);
        assertTrue(shown(controller.get(), R.id.rl_main_switch));
        // The new intent carries only the origin; the main switch row then hides, so the origin is
        // read again on a new intent and not only at creation.
        controller.newIntent(new Intent().putExtra("from", TYPE_FROM_MGZ));
        assertFalse(shown(controller.get(), R.id.rl_main_switch));
        screenOff();
        assertTrue(controller.get().isFinishing());
    }
}
