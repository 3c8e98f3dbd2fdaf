package com.transsion.magazineservice.wallpaper;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import wps.util.UrlUtils;

/**
 * The article page (IntentLauncher: an article of the wallpaper screen or the lockscreen, or a
 * widget's link): BaseWebActivity with its WebView, which loads the page once onCreate has read
 * the address and reports each load's result.
 */
public class ExploreActivity extends BaseWebActivity {

    @Override
    public void initWebView(FrameLayout webContainer) {
        if (addWebView(webContainer)) {
            webContainer.post(this::startLoading);
        }
    }

    @Override
    public boolean isLandPageTrackingEnabled() {
        return true;
    }

    /** Puts the page's WebView in the container; false, and the page closes, when none can be made. */
    protected boolean addWebView(FrameLayout webContainer) {
        webView = UrlUtils.createWebView(this::showProgress, this, true, true);
        if (webView == null) {
            finish();
            return false;
        }
        webContainer.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        webView.setWebViewClient(new PageClient());
        return true;
    }

    private void showProgress(int progress) {
        progressBar.setProgress(progress);
        progressBar.setVisibility(progress == 100 ? View.GONE : View.VISIBLE);
    }

    /** Links go through shouldOverrideUrl; a main-frame failure is the page's load error. */
    private class PageClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return shouldOverrideUrl(request.getUrl().toString(), request.getUrl().getHost());
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            onLoadSucceeded();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (request.isForMainFrame()) {
                stateManager.setErrorCode(error.getErrorCode());
                onLoadError();
            }
        }
    }
}
