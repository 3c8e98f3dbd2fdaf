/*
 * Drives the article page and the unlock page as the lockscreen ribbon opens them, with TestServer
 * serving the article and receiving the beacons. Each intent is made by IntentLauncher from a
 * bundle that names wallpaper w1 of source demo, with templated article and beacon addresses, and
 * each page is built as though the system UI started it. The tests then feed WebView callbacks
 * through the Robolectric shadow, or change the keyguard and screen state. They check loaded
 * addresses, started activities, view visibility, analytics log lines and which beacon paths the
 * server saw.
 */
package com.transsion.magazineservice.wallpaper;

import static com.transsion.magazineservice.TestServer.await;
import static com.transsion.magazineservice.TestServer.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.webkit.WebViewClient;

import com.transsion.lockscreen.common.bean.BeaconBean;
import com.transsion.magazineservice.TestServer;
import com.transsion.magazineservice.hios.R;
import com.transsion.magazineservice.wallpaper.view.ScreenStateLayoutView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import prefs.PreferenceStore;
import wps.util.IntentLauncher;

@RunWith(RobolectricTestRunner.class)
public class ExploreActivityTest {
    private static final String SYSTEM_UI = "com.android.systemui";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Server state is static, so requests from earlier tests are cleared before any counting;
        // the config is then stored and privacy marked as accepted before any page starts.
        TestServer.reset();
        TestServer.storeConfig();
        PreferenceStore.getInstance().putBoolean("is_agree_privacy", true);
    }

    /** The intent that a tap on the lockscreen's ribbon sends for wallpaper w1 (IntentLauncher). */
    private Intent fromLockscreen(boolean twa, String... deepLinks) {
        Bundle data = new Bundle();
        data.putString("magazine_id", "w1");
        data.putString("source", "demo");
        // The placeholders are filled from the wallpaper id and the position argument, giving
        // /article?wp=w1&pos=0.
        data.putString("magazine_url", TestServer.base() + "/article?wp={mgzWpId}&pos={mgzPosition}");
        data.putParcelableArrayList("clickStartBeacons", beacon("/click-start"));
        data.putParcelableArrayList("clickEndBeacons", beacon("/click-end"));
        data.putStringArrayList("deepLinks", new ArrayList<>(Arrays.asList(deepLinks)));
        // Asks for the first-article tip, which the first test sees as a toast.
        data.putBoolean("needShowFirstArticleTips", true);
        // Position 0 and the TWA flag go in here; the started intent is read back from the
        // application, not returned.
        IntentLauncher.startWebActivityFromSysUi(app, data, 0, twa);
        return shadowOf(app).getNextStartedActivity();
    }

    private static ArrayList<BeaconBean> beacon(String path) {
        BeaconBean beacon = new BeaconBean();
        // Each beacon is a GET to the test server whose wp placeholder becomes w1, so the server
        // sees a path such as /click-start?wp=w1.
        beacon.requestUrl = TestServer.base() + path + "?wp={mgzWpId}";
        beacon.requestSource = "demo";
        beacon.requestType = "GET";
        return new ArrayList<>(Arrays.asList(beacon));
    }

    private ActivityController<ExploreActivity> open() {
        // The system UI package is given as the starter; the first test shows that another starter
        // is refused.
        return WebPages.build(ExploreActivity.class, fromLockscreen(false), SYSTEM_UI).setup();
    }

    private static long landPageReports(String result) {
        // Counts analytics log lines for the land page that end in a given result, showing how
        // many times one outcome was reported.
        return ShadowLog.getLogsForTag("Mgz.Analytics").stream()
                .filter(l -> l.msg.contains("magazine_land_page result=" + result)).count();
    }

    private void installAppFor(String link) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.reader";
        info.activityInfo.name = "com.example.reader.Open";
        // Registers a resolver for a VIEW intent on exactly this link, so the package manager
        // reports an app that can open it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), info);
    }

    @Test
    public void anArticleFromTheLockscreenLoadsItsMappedAddressAndPostsTheClickStartBeacons() throws Exception {
        Intent intent = fromLockscreen(false);
        assertEquals(ExploreActivity.class.getName(), intent.getComponent().getClassName());
        ExploreActivity page = WebPages.build(ExploreActivity.class, intent, SYSTEM_UI).setup().get();

        ShadowWebView web = shadowOf(page.webView);
        assertEquals(TestServer.base() + "/article?wp=w1&pos=0", web.getLastLoadedUrl());
        web.getWebChromeClient().onProgressChanged(page.webView, 40);
        assertEquals(View.VISIBLE, page.progressBar.getVisibility());
        assertEquals(40, page.progressBar.getProgress());
        assertTrue(ShadowToast.getTextOfLatestToast().contains(page.getString(R.string.mgz_ribbon_open_path_tip)));
        // The click-start beacon is sent off the main thread, so the test waits for the server to
        // count it.
        assertTrue(await(() -> count("/click-start") == 1));
        assertEquals("/click-start?wp=w1", TestServer.REQUESTS.get(TestServer.REQUESTS.size() - 1).getPath());

        // started by another app: refused before anything loads (Android ends it after onCreate)
        ExploreActivity other = WebPages.build(ExploreActivity.class, fromLockscreen(false), "com.example.other").create().get();
        assertTrue(other.isFinishing());
        assertNull(other.webView);
    }

    @Test
    public void aNewIntentFromAnotherAppChangesNoIdsAndPostsNoBeacons() throws Exception {
        ActivityController<ExploreActivity> controller = open();
        ExploreActivity page = controller.get();
        Intent other = fromLockscreen(false).putExtra("wpId", "w2")
                .putParcelableArrayListExtra("clickStartBeacons", beacon("/other-start"))
                .putParcelableArrayListExtra("clickEndBeacons", beacon("/other-end"));
        // The referrer is replaced so the next intent counts as coming from another app.
        ReflectionHelpers.setField(Activity.class, page, "mReferrer", "com.example.other");
        controller.newIntent(other);
        // Neither the new wallpaper id nor its beacons are taken; stopping still posts the
        // original click-end beacon and nothing to the other paths.
        assertEquals("w1", page.getWpId());
        controller.pause().stop();
        assertTrue(await(() -> count("/click-end") == 1));
        assertEquals(0, count("/other-start") + count("/other-end"));
    }

    @Test
    public void aFailedLoadShowsTheErrorViewAndATapLoadsAgainAndEachLoadIsReportedOnce() {
        ExploreActivity page = open().get();
        String article = TestServer.base() + "/article?wp=w1&pos=0";
        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        View error = page.findViewById(R.id.net_error);
        View container = page.findViewById(R.id.fl_webview);

        // An error for a request that is not the main frame (the false flag) leaves the error view
        // hidden.
        client.onReceivedError(page.webView, WebPages.request(article + "&img", false), WebPages.error(-2));
        assertEquals(View.GONE, error.getVisibility());
        client.onReceivedError(page.webView, WebPages.request(article, true), WebPages.error(-2));
        // The error view appears only when the page finishes after a main-frame error, and it
        // replaces the WebView container and the loading view.
        client.onPageFinished(page.webView, article);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.loading).getVisibility());
        assertEquals(1, landPageReports("fail source=demo wp_id=w1 error_code=-2"));

        // A blank load first, so the assertion below proves that the tap reloaded the article.
        page.webView.loadUrl("about:blank");
        error.performClick();
        shadowOf(page.getMainLooper()).idle();
        assertEquals(article, shadowOf(page.webView).getLastLoadedUrl());
        client.onPageFinished(page.webView, article);
        // Two finish callbacks for one load still give a single success report.
        client.onPageFinished(page.webView, article);
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(1, landPageReports("success"));
    }

    @Test
    public void linksLeaveThePageAfterTheUnlockWhereAskedAndBlockedOnesAreRefused() {
        ExploreActivity page = open().get();
        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        String article = shadowOf(page.webView).getLastLoadedUrl();

        PreferenceStore.getInstance().putString("key_check_black_list", "[\"blocked.example\"]");
        // The listed host also blocks its www subdomain; the link is consumed and a dialog gives
        // the reason.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, WebPages.request("https://www.blocked.example/x", true)));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(page.getString(R.string.mgz_block_access_tip), shadowOf(dialog).getMessage().toString());

        installAppFor("app://story/1");
        assertTrue(client.shouldOverrideUrlLoading(page.webView, WebPages.request("app://story/1", true)));
        // A link that an installed app resolves is opened in that app.
        assertEquals(Uri.parse("app://story/1"), shadowOf(app).getNextStartedActivity().getData());

        assertTrue(client.shouldOverrideUrlLoading(page.webView, WebPages.request("http://example.org/p", true)));
        // A plain http link is loaded in the page, upgraded to https.
        assertEquals("https://example.org/p", shadowOf(page.webView).getLastLoadedUrl());

        KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
        shadowOf(keyguard).setKeyguardLocked(true);
        String market = "https://play.google.com/store/apps/details?id=com.example.reader";
        // While the device is locked, the store link is held and the page keeps its address; the
        // unlock then loads it in the page.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, WebPages.request(market, true)));
        assertEquals("https://example.org/p", shadowOf(page.webView).getLastLoadedUrl());
        shadowOf(keyguard).setKeyguardLocked(false);
        assertEquals(market, shadowOf(page.webView).getLastLoadedUrl());

        // an app-link service's link: the page shown opens outside, and the article page closes
        page.webView.loadUrl(article);
        shadowOf(keyguard).setKeyguardLocked(true);
        assertTrue(client.shouldOverrideUrlLoading(page.webView, WebPages.request("https://x.app.link/a", true)));
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(keyguard).setKeyguardLocked(false);
        // After the unlock, the article page's own address, not the app link, opens outside, and
        // the page closes.
        assertEquals(Uri.parse(article), shadowOf(app).getNextStartedActivity().getData());
        assertTrue(page.isFinishing());
    }

    @Test
    public void backStepsOverAboutBlankAndLeavingPostsTheClickEndBeaconsAndScreenOffCloses() throws Exception {
        ActivityController<ExploreActivity> controller = open();
        ExploreActivity page = controller.get();
        ShadowWebView web = shadowOf(page.webView);
        web.pushEntryToHistory("https://example.org/a");
        web.pushEntryToHistory("about:blank");
        web.pushEntryToHistory("https://example.org/b");

        page.onBackPressed();
        // One back step skips the blank entry and lands on a, and the page stays open.
        assertEquals("https://example.org/a", page.webView.getUrl());
        assertFalse(page.isFinishing());

        controller.pause().stop();
        // Leaving the page posts the click-end beacon.
        assertTrue(await(() -> count("/click-end") == 1));

        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        ScreenStateLayoutView layout = page.findViewById(R.id.explore_layout);
        // With the power manager non-interactive, the layout's screen-off callback closes the
        // page.
        layout.onScreenStateChanged(View.SCREEN_STATE_OFF);
        assertTrue(page.isFinishing());
    }

    @Test
    public void aDeepLinkFromTheLockscreenOpensItsAppAfterTheUnlockElseTheArticleShows() {
        installAppFor("app://story/1");
        KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
        shadowOf(keyguard).setKeyguardLocked(true);
        Intent intent = fromLockscreen(false, "app://story/1");
        // With a deep link and the keyguard locked, the launcher targets the unlock page instead
        // of the article page.
        assertEquals(UnlockActivity.class.getName(), intent.getComponent().getClassName());
        UnlockActivity page = WebPages.build(UnlockActivity.class, intent, SYSTEM_UI).setup().get();
        // Nothing opens while the device is still locked.
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(keyguard).setKeyguardLocked(false);
        assertEquals(Uri.parse("app://story/1"), shadowOf(app).getNextStartedActivity().getData());
        assertTrue(page.isFinishing());

        // a TWA page with no app and no browser to open it: the article shows in the page
        shadowOf(app).checkActivities(true);
        UnlockActivity twa = WebPages.build(UnlockActivity.class, fromLockscreen(true, "app://gone"), SYSTEM_UI).setup().get();
        assertFalse(twa.isFinishing());
        // The article is loaded in the page instead, and the page stays open.
        assertEquals(TestServer.base() + "/article?wp=w1&pos=0", shadowOf(twa.webView).getLastLoadedUrl());
    }
}
