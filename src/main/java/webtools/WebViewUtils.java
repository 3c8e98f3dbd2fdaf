package webtools;

import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;

/** WebView teardown. */
public final class WebViewUtils {
    private WebViewUtils() {
    }

    /**
     * Stops the page, drops its clients and history and destroys the WebView. WebView wants to be
     * out of the view tree before destroy: detach takes it out of its parent first.
     */
    public static void destroy(WebView webView, boolean detach) {
        if (webView == null) {
            return;
        }
        webView.stopLoading();
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        webView.clearHistory();
        if (detach) {
            ViewParent parent = webView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(webView);
            }
        }
        webView.removeAllViews();
        webView.destroy();
    }
}
