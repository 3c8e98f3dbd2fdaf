package app.dialog;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

import com.transsion.magazineservice.hios.R;

import log.Logger;

import wps.util.UiThread;

import util.ToastCompat;

import web.ProgressChangeListener;
import wps.util.UrlUtils;

/**
 * Full-screen dialog fragment hosting a WebView. Non-web schemes are handed to other apps, and
 * main-frame load errors swap in a retry view.
 */
public class WebViewDialog extends DialogFragment {

    private WebView webView;

    private String currentUrl;

    private FrameLayout webContainer;

    private boolean errorShown;

    private ProgressBar progressBar;

    private View errorView;

    private WebView preloadedWebView;

    /**
     * Shows the bar while loading and hides it at 100. A later progress value below 100 shows it
     * again.
     */
    private ProgressChangeListener chromeClient = new ProgressChangeListener() {
        @Override
        public void onProgressChanged(int newProgress) {
            Logger.debug("WebViewDialogFragment", "WebViewDialogFragment newProgress： " + newProgress);
            if (progressBar != null) {
                progressBar.setProgress(newProgress);
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else if (progressBar.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Removes any leftover child and detaches the WebView from any earlier parent first. addView
     * throws if the view still has a parent, which a preloaded WebView can.
     */
    private void addWebView() {
        Logger.debug("WebViewDialogFragment", "addWebView()");
        if (webContainer.getChildCount() > 0) {
            Logger.debug("WebViewDialogFragment", "added webview return");
            webContainer.removeAllViews();
        }
        ViewParent parent = webView.getParent();
        if (parent != null) {
            ((ViewGroup) parent).removeView(webView);
        }
        webContainer.addView(webView);
    }

    /**
     * errorShown stays set until a retry or back navigation, so onPageFinished for the failed load
     * does not hide the error view again.
     */
    private void showError() {
        errorShown = true;
        if (webView != null) {
            webView.setVisibility(View.GONE);
        }
        if (errorView != null) {
            errorView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Anything not http or https is launched outside the WebView and the load is consumed. A null
     * url is left to the WebView.
     */
    private boolean handleOtherScheme(String url) {

        Logger.debug("WebViewDialogFragment", "goToNext:" + url);

        if (url != null && !url.startsWith("http:") && !url.startsWith("https:")) {
            launchUrl(url);
            return true;
        }

        return false;
    }

    /**
     * Reloads the page whose main-frame load failed, as onReceivedError recorded it, or, when
     * none is recorded, the page shown.
     */
    private void onRetryClick(View v) {
        errorShown = false;
        webView.loadUrl(this.currentUrl != null ? this.currentUrl : webView.getUrl());
    }

    /**
     * Acts on key-up only, so one press is handled once. Back walks the page history before
     * closing. onStart disables cancelling, so this listener is the only way back closes the
     * dialog.
     */
    private boolean onBackKey(DialogInterface dialog, int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (webView.canGoBack()) {
                errorShown = false;
                webView.goBack();
            } else {
                UrlUtils.getInstance().removeDialog(this);
                dismiss();
            }
            return true;
        }
        return false;
    }

    private void showWarningToast() {
        ToastCompat.makeText(WebViewDialog.this.getActivity(), getString(R.string.mgz_uninstall_warning), 1500).show();
    }

    /**
     * 打开外部浏览器
     */
    private void openExternal(String url) {
        try {
            // Component and selector are cleared and BROWSABLE is added, so the page can reach
            // only activities that accept browsable intents, not a component it names. The intent
            // is launched only if some activity matches, and the WebView then steps back off the
            // intent page if it shows it (a consumed link never loads, so the page stays).
            if (url.startsWith("intent://")) {
                Intent intent;
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setComponent(null);
                intent.setSelector(null);

                int match = webView.getContext().getPackageManager()
                        .queryIntentActivities(intent, 0).size();
                if (match > 0) {
                    webView.getContext().startActivity(intent);
                    if (TextUtils.equals(url, webView.getUrl())) webView.goBack();
                }
            } else {
                // A missing handler or a bad URI lands in the catch, which posts the warning toast
                // to the UI thread.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } catch (Exception e) {
            UiThread.post(this::showWarningToast);
        }
    }

    private void showWebView() {
        // Keeps the error view when the load that just finished had failed.
        if (errorShown) {
            return;
        }

        if (this.webView != null) {
            this.webView.setVisibility(View.VISIBLE);
        }
        if (this.errorView != null) {
            this.errorView.setVisibility(View.GONE);
        }
    }

    /**
     * Clients are detached before clearing, so no callback reaches this fragment during teardown.
     * A second call does nothing because the field is nulled.
     */
    public void releaseWebView() {
        if (webView != null) {
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.stopLoading();
            webView.clearFormData();
            webView.clearHistory();
            webView.clearSslPreferences();
            webView.removeAllViews();
            webView.destroyDrawingCache();
            webView.destroy();
            webView = null;
            preloadedWebView = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debug("WebViewDialogFragment", "onCreate");
        super.onCreate(savedInstanceState);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // A WebView passed to setPreloadedWebView before onCreate is used as is; otherwise a new
        // one is built.
        if (preloadedWebView != null) {
            webView = preloadedWebView;
        } else {
            webView = UrlUtils.createWebView(chromeClient, getActivity(), true, true);
        }

        // If no WebView could be created, the fragment dismisses itself and no client is
        // installed.
        if (webView == null) {
            dismiss();
            return;
        }

        webView.setLayoutParams(layoutParams);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Logger.debug("WebViewDialogFragment", "onReceivedError: " + description + " ---- " + failingUrl + " ---- " + errorCode);
            }

            /**
             * 处理 某个 URL 在 webview 中要不要直接跳转
             * @param view view
             * @param url 地址
             * @return true 拦截，直接跳转 false 不拦截
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Same filter as the request-based overload: empty, javascript and file URLs are
                // consumed and never loaded.
                if (TextUtils.isEmpty(url) || url.startsWith("javascript")
                        || url.startsWith("file")) {
                    return true;
                }
                return handleOtherScheme(url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                Logger.debug("WebViewDialogFragment", "onReceivedError isForMainFrame:" + request.isForMainFrame());
                //for main frame only
                if (request.isForMainFrame()) {
                    currentUrl = request.getUrl().toString();
                    showError();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                final String url = request.getUrl().toString();
                // Recorded before any filtering; a main-frame failure records its own page for
                // the retry button.
                currentUrl = url;
                Logger.debug("WebViewDialogFragment", "shouldOverrideUrlLoading: " + url);
                if (TextUtils.isEmpty(url) || url.startsWith("javascript")
                        || url.startsWith("file")) {
                    Logger.debug("WebViewDialogFragment", "url isEmpty or : " + url);
                    return true;
                }
                return handleOtherScheme(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                showWebView();
                Logger.debug("WebViewDialogFragment", "onPageFinished： " + url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Logger.debug("WebViewDialogFragment", "onPageStarted： " + url);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                Logger.debug("WebViewDialogFragment", "onReceivedHttpError : " + request.getUrl() + "--------getStatusCode:" + errorResponse.getStatusCode());
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                // Certificate errors always cancel the load, so such a page is never rendered.
                sslErrorHandler.cancel();
                Logger.debug("WebViewDialogFragment", "onReceivedSslError");
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug("WebViewDialogFragment", "onCreateView");
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        View view = inflater.inflate(R.layout.fragment_web_layout, container);

        webContainer = (FrameLayout) view.findViewById(R.id.fl_webview);

        progressBar = (ProgressBar) view.findViewById(R.id.pb_web);

        // onCreate's dismiss (no WebView) takes effect only after this view is made
        if (webView != null) {
            addWebView();
        }

        errorView = view.findViewById(R.id.net_error);

        errorView.setVisibility(View.GONE);

        errorView.setOnClickListener(this::onRetryClick);

        return view;
    }

    @Override
    public void onDestroy() {
        Logger.debug("WebViewDialogFragment", "onDestroy");
        super.onDestroy();
        releaseWebView();
    }

    @Override
    public void onResume() {
        Logger.debug("WebViewDialogFragment", "onResume");
        super.onResume();

        Dialog dialog = getDialog();
        if (dialog != null) {
            // Set in onResume so the listener is applied again each time the fragment resumes.
            dialog.setOnKeyListener(this::onBackKey);
        }
    }

    @Override
    public void onStart() {
        Logger.debug("WebViewDialogFragment", "onStart");
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // Transparent, undimmed, full-size window. setCancelable(false) leaves back
                // handling to onBackKey.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                WindowManager.LayoutParams params = window.getAttributes();
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.dimAmount = 0;
                window.setAttributes(params);
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                setCancelable(false);
            }
        }
    }

    /**
     * Takes effect only if called before onCreate.
     */
    public void setPreloadedWebView(WebView webView) {
        this.preloadedWebView = webView;
    }

    /**
     * Requires an attached activity. On a locked screen the external launch waits for keyguard
     * dismissal, and if the user cancels, nothing opens.
     */
    public void launchUrl(String url) {
        KeyguardManager keyguardManager = (KeyguardManager) getActivity().getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager != null) {
            boolean isLocked = keyguardManager.isKeyguardLocked();
            Logger.debug("WebViewDialogFragment", "isKeyguardLocked:" + isLocked);
            if (isLocked) {
                keyguardManager.requestDismissKeyguard(getActivity(), new KeyguardManager.KeyguardDismissCallback() {
                    @Override
                    public void onDismissCancelled() {
                        super.onDismissCancelled();
                        Logger.debug("WebViewDialogFragment", "onDismissCancelled");
                    }

                    @Override
                    public void onDismissError() {
                        super.onDismissError();
                        Logger.debug("WebViewDialogFragment", "onDismissError");
                    }

                    @Override
                    public void onDismissSucceeded() {
                        super.onDismissSucceeded();
                        Logger.debug("WebViewDialogFragment", "onDismissSucceeded");
                        openExternal(url);
                    }
                });
            } else {
                openExternal(url);
            }
        }
    }

}
