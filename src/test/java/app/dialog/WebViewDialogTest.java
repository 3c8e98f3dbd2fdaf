/*
 * Robolectric tests of WebViewDialog, driven through its WebView's shadow. Each test shows the
 * dialog on a FragmentActivity, then calls the WebChromeClient and WebViewClient callbacks
 * directly. It checks the views, the URL loaded last, the WebView's URL and the activity started
 * next. Load errors are built with WebPages.request and WebPages.error, and history is pushed with
 * pushEntryToHistory, because the shadow WebView loads nothing by itself.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.transsion.magazineservice.hios.R;
import com.transsion.magazineservice.wallpaper.WebPages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewDialogTest {
    /**
     * JUnit makes a new test instance for each test method, so every test gets its own resumed
     * activity.
     */
    private final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

    /** The README's example: shows the web dialog over an activity and loads url in it. */
    static WebViewDialog show(FragmentActivity activity, String url) {
        WebViewDialog dialog = new WebViewDialog();
        FragmentManager fragments = activity.getSupportFragmentManager();
        dialog.show(fragments, "web");
        // show only commits a transaction; without running it now, requireView would fail because
        // the view does not exist yet.
        fragments.executePendingTransactions();
        // The dialog's WebView is the first child of this container.
        ViewGroup page = dialog.requireView().findViewById(R.id.fl_webview);
        ((WebView) page.getChildAt(0)).loadUrl(url);
        return dialog;
    }

    @Test
    public void theDialogShowsItsPageWithProgressRetriesAfterErrorsAndOpensOtherSchemesAfterTheUnlock() {
        WebViewDialog dialog = show(activity, "https://example.org/a");
        View view = dialog.requireView();
        WebView web = (WebView) ((ViewGroup) view.findViewById(R.id.fl_webview)).getChildAt(0);
        ShadowWebView shadow = shadowOf(web);
        ProgressBar bar = view.findViewById(R.id.pb_web);
        // A progress below 100 shows the bar with that value; 100 hides it.
        shadow.getWebChromeClient().onProgressChanged(web, 30);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(30, bar.getProgress());
        shadow.getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, bar.getVisibility());

        // the first page fails: the retry loads it again
        WebViewClient client = shadow.getWebViewClient();
        View error = view.findViewById(R.id.net_error);
        // An error followed by the page's finish swaps the web view for the error view.
        client.onReceivedError(web, WebPages.request("https://example.org/a", true), WebPages.error(-2));
        client.onPageFinished(web, "https://example.org/a");
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        // Tapping the error view reloads the page that failed; a finish with no error hides the
        // error view again.
        error.performClick();
        assertEquals("https://example.org/a", shadow.getLastLoadedUrl());
        client.onPageFinished(web, "https://example.org/a");
        assertEquals(View.GONE, error.getVisibility());

        // a link's page fails: the retry loads the link
        assertEquals(false, client.shouldOverrideUrlLoading(web, WebPages.request("https://example.org/b", true)));
        client.onReceivedError(web, WebPages.request("https://example.org/b", true), WebPages.error(-2));
        error.performClick();
        assertEquals("https://example.org/b", shadow.getLastLoadedUrl());

        KeyguardManager keyguard = activity.getSystemService(KeyguardManager.class);
        shadowOf(keyguard).setKeyguardLocked(true);
        assertTrue(client.shouldOverrideUrlLoading(web, WebPages.request("app://story/1", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(keyguard).setKeyguardLocked(false);
        assertEquals(Uri.parse("app://story/1"), shadowOf(activity).getNextStartedActivity().getData());

        // back with no history closes the dialog
        dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The dismissal is a fragment transaction, so it must run before the tag lookup can return
        // null.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("web"));
    }

    @Test
    public void aPageReachedByGoingBackThatFailsIsWhatTheRetryLoads() {
        WebViewDialog dialog = show(activity, "https://example.org/a");
        WebView web = (WebView) ((ViewGroup) dialog.requireView().findViewById(R.id.fl_webview)).getChildAt(0);
        WebViewClient client = shadowOf(web).getWebViewClient();
        shadowOf(web).pushEntryToHistory("https://example.org/a");
        client.shouldOverrideUrlLoading(web, WebPages.request("https://example.org/b", true));
        shadowOf(web).pushEntryToHistory("https://example.org/b");
        web.goBack();
        client.onReceivedError(web, WebPages.request("https://example.org/a", true), WebPages.error(-2));
        dialog.requireView().findViewById(R.id.net_error).performClick();
        assertEquals("https://example.org/a", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void anIntentLinkOpensItsAppAndThePageBeingReadStays() throws Exception {
        String link = "intent://story/1#Intent;scheme=app;end";
        // The resolve info makes the intent: link resolvable to an activity, with the BROWSABLE
        // category the dialog adds when it looks up the link.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.reader";
        info.activityInfo.name = "com.example.reader.Open";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                Intent.parseUri(link, Intent.URI_INTENT_SCHEME).addCategory(Intent.CATEGORY_BROWSABLE), info);
        WebViewDialog dialog = show(activity, "https://example.org/a");
        WebView web = (WebView) ((ViewGroup) dialog.requireView().findViewById(R.id.fl_webview)).getChildAt(0);
        shadowOf(web).pushEntryToHistory("https://example.org/a");
        shadowOf(web).pushEntryToHistory("https://example.org/b");
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, WebPages.request(link, true)));
        assertEquals(Uri.parse("app://story/1"), shadowOf(activity).getNextStartedActivity().getData());
        assertEquals("https://example.org/b", web.getUrl());
    }

    @Test
    public void aDialogWhoseWebViewCannotBeMadeClosesItself() {
        // no WebView is made for an activity that is going away
        activity.finish();
        WebViewDialog dialog = new WebViewDialog();
        dialog.show(activity.getSupportFragmentManager(), "web");
        activity.getSupportFragmentManager().executePendingTransactions();
        // The main looper is idled so that a dismissal posted by the dialog runs before the check.
        shadowOf(activity.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("web"));
    }
}
