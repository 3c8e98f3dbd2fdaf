/*
 * Hosts a web page in a WebView: subclasses build the WebView in initWebView, report page results
 * through onLoadSucceeded and onLoadError, and route navigations through shouldOverrideUrl.
 * onCreate reads the intent extras and rejects callers other than the two allowed packages. It
 * then builds the views, posts click-start beacons and records the URL. startLoading may rewrite
 * that URL once into a request URL and posts the load. stateManager is shared by loadUrl, the
 * result callbacks and trackLandPage, so each load's outcome is reported at most once. onStop
 * posts the click-end beacons under the ad id made by the last start report.
 */
package com.transsion.magazineservice.wallpaper;

import webpage.ConfirmDialogHelper;
import webpage.ExternalLinkOpener;
import webpage.LandPageTracker;
import webpage.LoadStateManager;
import wps.util.UrlUtils;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import opener.AppOpener;
import util.DeepLinkChecker;
import util.ToastCompat;

import com.transsion.brandstyle.BaseThemeActivity;
import com.transsion.lockscreen.wps.online.bean.OnlineWp;
import com.transsion.magazineservice.config.MgzCustomMap;
import com.transsion.magazineservice.config.SourceTrackUtil;
import com.transsion.magazineservice.creative.OnlineSyncManager;
import com.transsion.magazineservice.hios.R;
import com.transsion.magazineservice.wallpaper.view.ScreenStateLayoutView;

import log.Logger;

import tracking.EventTracker;
import tracking.EventTracker2;

import dialog.CommonDialog;
import dialog.DialogBuilder;

import window.WindowUtils;

import webtools.WebViewUtils;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public abstract class BaseWebActivity extends BaseThemeActivity {
    /**
     * Built from the runtime class, so each subclass logs under its own simple name.
     */
    private final String logTag = ("BaseWeb--" + this.getClass().getSimpleName());
    private FrameLayout webContainer;
    public WebView webView;
    public ProgressBar progressBar;
    private View netErrorView;
    private ImageView loadingView;
    private ScreenStateLayoutView screenStateLayout;
    /**
     * This field through wpSourceReport is filled from intent extras by getIntentData, on create
     * and again on each allowed new intent.
     */
    private String position;
    private String url;
    private String wpId;
    private String groupId;
    private String wpSource;
    private String wpSourceReport;
    private boolean fromApp;
    private boolean fromWidget;
    /**
     * Starts true, so the first onResume hides the web container. onNewIntent sets it again when
     * the URL changes.
     */
    private boolean needLoadUrl = true;
    /**
     * Empty until reportClickStartBeacons makes a new id. End beacons reuse the id of the latest
     * start report.
     */
    private String adId = "";
    private List clickStartBeacons;
    private List clickEndBeacons;
    /**
     * Holds the intent's URL. startLoading rewrites url only while url still equals this value, so
     * a retry does not rewrite twice.
     */
    private String currentUrl;
    /**
     * Set by onLoadError and cleared on retry and back navigation. While set, success callbacks
     * are ignored, so a failed page is not shown as loaded.
     */
    private boolean hasLoadError;
    private boolean showFirstArticleTips = false;

    protected LoadStateManager stateManager = new LoadStateManager(
            LoadStateManager.Flag.TRUE, LoadStateManager.State.NULL);

    /**
     * Resets the state manager before marking LOADING, so an earlier page's error or tracked flag
     * does not carry into this load. It does nothing until a subclass has assigned webView or when
     * url is empty.
     */
    private void loadUrl() {
        if (webView != null && !TextUtils.isEmpty(url)) {
            Logger.debug(logTag, "loadUrl post");
            stateManager.reset();
            stateManager.setState(LoadStateManager.State.LOADING);
            webView.loadUrl(url);
        }
    }

    /**
     * The state value is only logged. The activity closes whenever the screen is off, unless it is
     * already finishing or destroyed.
     */
    private void handleScreenState(int screenState) {
        boolean isFinished = isFinishing() || isDestroyed();
        boolean isScreenOff = !isScreenOn();
        Logger.verbose(logTag, "setScreenState screenState = " + screenState + " isScreenOff = " + isScreenOff + " isFinished = " + isFinished);
        if (isScreenOff && !isFinished) {
            finish();
        }
    }

    private static void dismissDialog(DialogInterface dialog, int index) {
        dialog.dismiss();
    }

    /**
     * Skipped without a wpId or with a null or empty list. Each onStop posts again under the same
     * adId.
     */
    private void reportClickEndBeacons() {
        if (!TextUtils.isEmpty(wpId)) {
            if (clickEndBeacons != null && clickEndBeacons.size() > 0) {
                SourceTrackUtil.postBeacons(
                        adId, wpId, clickEndBeacons,
                        position, fromApp, groupId);
            }
        }
    }

    private void reportClickStartBeacons() {
        // A new id is made on every call, even when no beacons are posted. The 36-character UUID
        // loses its 4 hyphens, giving "AD_" plus 32 hex digits.
        UUID uuid = UUID.randomUUID();
        adId = "AD_" + uuid.toString().replace("-", "");
        if (!TextUtils.isEmpty(wpId)) {
            if (clickStartBeacons != null && !clickStartBeacons.isEmpty()) {
                SourceTrackUtil.postBeacons(
                        adId, wpId, clickStartBeacons,
                        position, fromApp, groupId);
            }
        }
    }

    /**
     * Reads Activity's private referrer field by reflection. The result is "" when the lookup
     * fails and null when the field itself is null. isCallerAllowed treats both as a rejection.
     */
    private String getReferrerPackage() {
        String referrer = "";
        try {
            Field referrerField = Activity.class.getDeclaredField("mReferrer");
            referrerField.setAccessible(true);
            referrer = (String) referrerField.get(this);
        } catch (NoSuchFieldException | IllegalAccessException exception) {
            exception.printStackTrace();
        }
        return referrer;
    }

    private void showBlockAccessDialog() {
        CommonDialog builder = DialogBuilder.create(this);
        builder.setTitle(R.string.notify_title);
        String msg = this.getResources().getString(R.string.mgz_block_access_tip);
        builder.setMessage(msg);
        builder.setCanceledOnTouchOutside(true).setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, (dialog, index) -> BaseWebActivity.dismissDialog(dialog, index));
        builder.show();
    }

    /**
     * Returns the insets unchanged. Its only effect is painting the content view with the light
     * web background.
     */
    private WindowInsets applyWindowInsets(View v, WindowInsets insets) {
        View content = findViewById(android.R.id.content);
        int color = ContextCompat.getColor(this, R.color.mgz_web_bg_light);
        content.setBackgroundColor(color);
        return insets;
    }

    private void initView() {
        progressBar = findViewById(R.id.pb_web);
        loadingView = findViewById(R.id.loading);
        netErrorView = findViewById(R.id.net_error);
        webContainer = findViewById(R.id.fl_webview);

        screenStateLayout = findViewById(R.id.explore_layout);

        int statusBarHeight = WindowUtils.getStatusBarHeight(this);
        int navBarHeight = WindowUtils.getNavigationBarHeight(this);

        // Padding the container by both system bar heights keeps the page between the status and
        // navigation bars.
        webContainer.setPadding(0, statusBarHeight, 0, navBarHeight);

        // The cast requires the progress bar's parent in the layout to be a RelativeLayout.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
        layoutParams.topMargin = statusBarHeight;
        progressBar.setLayoutParams(layoutParams);

        // Called after the padding is set, so the subclass adds its WebView to the already padded
        // container.
        initWebView(webContainer);

        // Tapping the error view retries through startLoading, which clears the error flag first.
        netErrorView.setOnClickListener(v -> startLoading());
    }

    private void handleBack(String url) {
        // With no back target or no history the activity closes with its exit animation.
        if (TextUtils.isEmpty(url) || !webView.canGoBack()) {
            Logger.verbose(logTag, "onBackPressed");
            super.onBackPressed();
            overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
        } else {
            Logger.verbose(logTag, "canGoBack");
            // The error flag and load state are cleared before goBack, so the earlier page's
            // result can be tracked again.
            hasLoadError = false;
            stateManager.clear();
            webView.goBack();
            // The check uses the back target read before goBack (UrlUtils.getUrl). If goBack
            // landed on about:blank, the method steps back again to the next target. The recursion
            // stops once there is no target or no more history, and the activity then closes.
            if (TextUtils.equals("about:blank", url)) {
                Logger.verbose(logTag, "backAgain");
                String newUrl = UrlUtils.getUrl(webView);
                handleBack(newUrl);
            }
        }
    }

    private boolean isCallerAllowed(String url) {
        // Empty URLs and URLs with a javascript or file prefix are refused before the caller is
        // checked.
        if (TextUtils.isEmpty(url) || url.startsWith("javascript") || url.startsWith("file")) {
            return false;
        }
        String caller = getReferrerPackage();
        // Only the two package names listed here pass. A null or empty referrer is refused.
        if (!TextUtils.isEmpty(caller) && (caller.equals("com.android.systemui") || caller.equals("com.transsion.magazineservice.hios"))) {
            return true;
        } else {
            Logger.debug(logTag, "calling check failure");
            return false;
        }
    }

    private String getIntentData(Intent intent) {
        // The class loader is set before any extra is read, so the parcelable beacon lists
        // unparcel with the app's classes.
        intent.setExtrasClassLoader(OnlineWp.class.getClassLoader());
        String webUrl = intent.getStringExtra("webUrl");
        position = intent.getStringExtra("position");
        wpId = intent.getStringExtra("wpId");
        groupId = intent.getStringExtra("groupId");
        wpSource = intent.getStringExtra("wpSource");
        wpSourceReport = intent.getStringExtra("wpSourceReport");
        // An empty report source falls back to wpSource. For example, wpSource "x" and no
        // wpSourceReport gives "x".
        wpSourceReport = TextUtils.isEmpty(wpSourceReport) ? wpSource : wpSourceReport;
        clickStartBeacons = intent.getParcelableArrayListExtra("clickStartBeacons");
        clickEndBeacons = intent.getParcelableArrayListExtra("clickEndBeacons");
        fromApp = intent.getBooleanExtra("fromApp", false);
        fromWidget = intent.getBooleanExtra("fromWidget", false);
        showFirstArticleTips = intent.getBooleanExtra("needShowFirstArticleTips", false);
        // Only launches not marked fromApp record the user source. The value is copied into a
        // local so the background task sees this intent's source.
        if (false == fromApp) {
            String reportWpSource = wpSourceReport;
            ThreadPools.executor.execute(() -> {
                trackUserSource(reportWpSource);
            });
        }
        Logger.debug(logTag, "getIntentData: webUrl = " + webUrl
                + ", mPosition = " + position
                + ", mWpId = " + wpId
                + ", mWpSource = " + wpSource
                + ", mIsFromApp = " + fromApp
        );
        return webUrl;
    }

    private SpannableStringBuilder buildOpenTipText() {
        // The path tip is put into the open tip and then found again to bold its first occurrence.
        // If it is missing, indexOf gives -1 and setSpan throws. The catch then yields an empty
        // builder, and startLoading shows no toast.
        String tip = String.format(getString(R.string.mgz_ribbon_open_tip) ,getString(R.string.mgz_ribbon_open_path_tip));
        SpannableStringBuilder textBuilder = null;
        try {
            textBuilder = new SpannableStringBuilder(tip);
            ClickableSpan spanBold = new BoldSpan();
            String pathTip = getString(R.string.mgz_ribbon_open_path_tip);
            int spanStart = tip.indexOf(pathTip);
            textBuilder.setSpan(spanBold, spanStart, spanStart + pathTip.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            Logger.error(logTag, "getToastTipText error: " + e.getMessage());
        }
        return textBuilder == null ? new SpannableStringBuilder("") : textBuilder;
    }

    private void setScreenState() {
        screenStateLayout.setScreenStateCallback(screenState -> {
            handleScreenState(screenState);
        });
    }

    private static void trackUserSource(String source) {
        // Both user properties are cleared before the event. Concatenating with "" turns a null
        // source into the text "null".
        EventTracker2.setProperty("magazine_user", null);
        EventTracker2.setProperty("magazine_user_" + source, null);
        EventTracker.track(2508, "magazine_user", "source", source + "");
    }

    public void startLoading() {
        hasLoadError = false;

        // The URL is only rewritten into a request URL when the launch is not from a widget and
        // url, wpId and wpSource are all present. The result replaces url; a retry, whose url is
        // no longer the intent's address, loads it as it is.
        if (!fromWidget && TextUtils.equals(url, currentUrl) && !TextUtils.isEmpty(url) && !TextUtils.isEmpty(wpId) && !TextUtils.isEmpty(wpSource)) {
            String realUrl = OnlineSyncManager.getMappingCenter().getRequestJsonStr(url, wpSource,
                    MgzCustomMap.buildCustomMapWithoutImpression(position, SourceTrackUtil.getSessionId(), wpId, fromApp, groupId));
            // 将realUrl 转换成全URL 然后加载
            url = UrlUtils.toRequestUrl(realUrl);
            Logger.debug(logTag, "loadUrl convert Url: " + url);
        }
        // The load is posted to the progress bar's message queue, so it runs on the UI thread
        // after the current pass.
        progressBar.post(() -> loadUrl());
        // The tip toast appears on every startLoading while the flag is set, retries included.
        // 3500 is passed as the toast duration.
        if (showFirstArticleTips) {
            SpannableStringBuilder textBuilder = buildOpenTipText();
            if (textBuilder.length() != 0) {
                ToastCompat.makeText(this, textBuilder, 3500).show();
            }
        }
    }

    protected boolean shouldTrackLandPage() {
        // Refuses when tracking is off or this load was already reported.
        if (!isLandPageTrackingEnabled()) {
            return false;
        }
        if (stateManager.hasTracked()) {
            Logger.verbose(logTag, "trackLandPageEx return cause of hasTracked ");
            return false;
        }
        return true;
    }

    public void showLoadingView() {
        if (null != loadingView) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    public void onLoadSucceeded() {
        // A success that arrives after an error for the same load is dropped, so the error view
        // stays shown.
        if (hasLoadError) {
            return;
        }
        stateManager.setState(LoadStateManager.State.SUCCESS);
        Logger.debug(logTag, "succeedLoaded");
        if (webContainer != null) {
            webContainer.setVisibility(View.VISIBLE);
        }
        if (netErrorView != null) {
            netErrorView.setVisibility(View.GONE);
        }
        hideLoadingView();

        // The success path reports only when the state manager allows it. The error path always
        // calls trackLandPage.
        if (stateManager.shouldTrack()) {
            trackLandPage();
        }

    }

    /**
     * The base class returns false, so trackLandPage reports nothing unless a subclass overrides
     * this.
     */
    public boolean isLandPageTrackingEnabled() {
        return false;
    }

    protected void trackLandPage() {
        if (!shouldTrackLandPage()) {
            return;
        }
        LoadStateManager.State state = stateManager.getState();
        int errorCode = stateManager.getErrorCode();
        boolean errorRecorded = stateManager.hasError();
        // Returns while the load is neither finished nor failed. For example, a LOADING state with
        // no error recorded is not reported yet.
        if (state != LoadStateManager.State.SUCCESS && state != LoadStateManager.State.ERROR && !errorRecorded) {
            return;
        }
        boolean loadSuccess = false;
        // Success needs both a SUCCESS state and no recorded error. A SUCCESS state with an error
        // recorded is reported as a failure with its error code.
        if (state == LoadStateManager.State.SUCCESS && !errorRecorded) {
            loadSuccess = true;
        }
        Logger.verbose(logTag, "trackLandPageEx() loadSuccess:" + loadSuccess + "   mStateManager:" + stateManager.toString() + " errorCode:" + errorCode);
        LandPageTracker.track(loadSuccess, wpSource, wpId, errorCode);
        stateManager.markTracked();
        stateManager.clear();
    }

    @Override
    protected boolean forceLight() {
        return true;
    }

    /**
     * The subclass creates the WebView here and places it in the padded container. loadUrl and the
     * back handling need it assigned to webView.
     */
    public abstract void initWebView(FrameLayout webContainer);

    @Override
    public void onBackPressed() {
        // The back target is read before any navigation, so handleBack can compare it with
        // about:blank.
        String url = UrlUtils.getUrl(webView);
        handleBack(url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.explore_layout);
        ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            actionBar.hide();
        }

        // The intent is read before the caller check because the check uses its URL. Its fields
        // are filled even when the caller is then refused.
        String webUrl = getIntentData(getIntent());

        // A refused caller finishes before any view is built or beacon posted.
        if (!isCallerAllowed(webUrl)) {
            finish();
            return;
        }
        initView();
        setScreenState();

        reportClickStartBeacons();

        // url and currentUrl start equal, which lets the first startLoading rewrite the address.
        url = webUrl;
        currentUrl = webUrl;

        Logger.verbose(logTag, "onCreate url = " + webUrl);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.verbose(logTag, "  onDestroy");
        if (null != screenStateLayout) {
            screenStateLayout.release();
        }
        if (webView != null) {
            UrlUtils.getInstance().release();
            WebViewUtils.destroy(webView, true);
            // Setting webView to null makes loadUrl a no-op and makes shouldOverrideUrl return
            // true for late callbacks.
            webView = null;
        }
        hideLoadingView();

        if (screenStateLayout != null) {
            screenStateLayout.release();
        }
        if (stateManager != null) {
            stateManager.release();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String webUrl = intent.getStringExtra("webUrl");
        Logger.debug(logTag, "onNewIntent webUrl:" + webUrl);
        // All web storage is cleared for every new intent, whatever the caller check finds.
        WebStorage.getInstance().deleteAllData();
        if (isCallerAllowed(webUrl)) {
            // Only an allowed caller's extras are read, so a rejected one's ids and beacons reach
            // no field.
            getIntentData(intent);
            // Only a changed URL resets the page: the container is hidden, progress and loading
            // are shown, and both URL fields are replaced. The next startLoading rewrites the new
            // address again. No load starts here.
            if (!TextUtils.equals(webUrl, url)) {
                if (null != webContainer) {
                    webContainer.setVisibility(View.GONE);
                }
                if (null != progressBar) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                showLoadingView();
                url = webUrl;
                currentUrl = webUrl;
                needLoadUrl = true;
            }
            reportClickStartBeacons();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.verbose(logTag, "onResume :" + webContainer.getChildCount() + "---mWebViewLoadUrl:" + needLoadUrl);

        // Hides the container on the first resume after create or a URL change. onLoadSucceeded
        // makes it visible again.
        if (needLoadUrl) {
            webContainer.setVisibility(View.GONE);
            needLoadUrl = false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.verbose(logTag, "onStop");
        // Posted on every stop, so leaving the page several times posts the end beacons several
        // times.
        reportClickEndBeacons();
    }

    public void onLoadError() {
        Logger.debug(logTag, "errorLoaded");
        // Set before the state change, so a later success callback for this load is ignored.
        hasLoadError = true;
        stateManager.setState(LoadStateManager.State.ERROR);
        if (webContainer != null) {
            webContainer.setVisibility(View.GONE);
        }
        if (netErrorView != null) {
            netErrorView.setVisibility(View.VISIBLE);
        }
        hideLoadingView();

        trackLandPage();
    }

    @Override
    protected void setContentPaddingTop(Window window) {
        // Only on Android 11 (API R) and above does this install the insets listener. Below that,
        // this override does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Logger.debug(logTag, "setContentPaddingTop");
            window.getDecorView().setOnApplyWindowInsetsListener((v, insets) -> applyWindowInsets(v, insets));
        }
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    protected String getWpId() {
        return wpId;
    }

    protected String getWpSource() {
        return wpSource;
    }

    public boolean shouldOverrideUrl(String targetUrl, String host) {
        Logger.debug(logTag, "goToNext:" + targetUrl + "   host: " + host);
        // With no WebView the navigation is reported as handled, so nothing loads.
        if (webView == null) {
            Logger.warning(logTag, "goToNext: mWebView is null, return true");
            return true;
        }

        Context context = webView.getContext();
        // The checks run in order. Deep links are blocked with a notice. Other non-http(s) schemes
        // go to AppOpener. App hosts with a current page and market hosts each ask for
        // confirmation first. Every one of these returns true.
        if (DeepLinkChecker.isDeepLink(context, targetUrl)) {
            showBlockAccessDialog();
            return true;
        } else if (targetUrl != null && !targetUrl.startsWith("http:") && !targetUrl.startsWith("https:")) {
            AppOpener.openUrls(BaseWebActivity.this,
                    false,
                    Collections.singletonList(targetUrl),
                    null,
                    webView);
            return true;
        }
        else if (UrlUtils.isAppHost(host) && !TextUtils.isEmpty(webView.getUrl())) {
            ConfirmDialogHelper.show(this, new ConfirmDialogHelper.Callback() {
                @Override
                public void onConfirm() {
                    // On confirm, the page currently shown in the WebView is opened, not
                    // targetUrl.
                    ExternalLinkOpener.open(BaseWebActivity.this, true, webView.getUrl());
                }

                @Override
                public void onCancel() {
                    if (null != progressBar) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            });
            return true;
        } else if (UrlUtils.isMarketHost(host)) {
            // Loading stops before the dialog, and the target loads in the WebView only if the
            // user confirms.
            webView.stopLoading();
            ConfirmDialogHelper.show(this, new ConfirmDialogHelper.Callback() {
                @Override
                public void onConfirm() {
                    url = targetUrl;
                    webView.loadUrl(targetUrl);
                }

                @Override
                public void onCancel() {
                    if (null != progressBar) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            });
            return true;
        } else {
            url = targetUrl;
        }

        if (targetUrl.startsWith("http://")) {
            String httpsUrl = url.replace("http://", "https://");
            webView.loadUrl(httpsUrl);
            return true;
        }
        return false;
    }

    public void hideLoadingView() {
        if (null != loadingView) {
            loadingView.setVisibility(View.GONE);
        }
    }

    public boolean isFromApp() {
        return fromApp;
    }

    /**
     * A clickable span whose click does nothing. It only draws its range in bold.
     */
    private static class BoldSpan extends ClickableSpan {
        @Override
        public void onClick(View widget) {
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        }
    }
}
