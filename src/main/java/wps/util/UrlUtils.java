package wps.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.List;

import app.dialog.WebViewDialog;
import log.Logger;
import web.ProgressChangeListener;

public abstract class UrlUtils {


    /**
     * 从 deeplink 集合中选出第一条可跳转的链接（http 链接直接可用）
     *
     * @param deepLinks links
     * @return 满足条件的link
     */
    public static String firstResolvableLink(Context context, List<String> deepLinks) {
        String resultDeeplink = "";
        if (deepLinks == null || deepLinks.isEmpty()) return resultDeeplink;
        for (String deepLink : deepLinks) {
            if (TextUtils.isEmpty(deepLink)) continue;
            if (isHttpUrl(deepLink)) return deepLink;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
            // 检查是否有可以启动该深度链接的应用
            PackageManager packageManager = context.getPackageManager();
            if (intent.resolveActivity(packageManager) != null) return deepLink;
        }
        return resultDeeplink;

    }

    public static boolean isLocalLink(String link) {
        return !TextUtils.isEmpty(link) && (!link.startsWith("http") && !link.startsWith("https"));
    }

    /**
     * Any string starting with "http" passes, which covers every "https" link. isLocalLink is its
     * complement for non-empty strings.
     */
    public static boolean isHttpUrl(String url) {
        return !TextUtils.isEmpty(url) && (url.startsWith("http") || url.startsWith("https"));
    }

    /** Hosts of the app-link services, whose links exist to send a visitor into an app. */
    private static final List<String> APP_HOSTS = Arrays.asList("app.link", "onelink.me", "page.link", "app.goo.gl");
    /** Hosts of the app market's web pages. */
    private static final List<String> MARKET_HOSTS = Arrays.asList("play.google.com", "market.android.com");

    private static final UrlUtils INSTANCE = new UrlUtils() {
    };

    public static UrlUtils getInstance() {
        return INSTANCE;
    }

    /**
     * The address of the page that back returns to, "" when there is none (the article page
     * steps over about:blank with it).
     */
    public static String getUrl(WebView webView) {
        if (webView == null) {
            return "";
        }
        WebBackForwardList list = webView.copyBackForwardList();
        int index = list.getCurrentIndex();
        return index > 0 ? list.getItemAtIndex(index - 1).getUrl() : "";
    }

    /** A mapped address without a scheme ("//host/..." or "host/...") gets https. */
    public static String toRequestUrl(String url) {
        if (TextUtils.isEmpty(url) || Uri.parse(url).getScheme() != null) {
            return url;
        }
        return url.startsWith("//") ? "https:" + url : "https://" + url;
    }

    public static boolean isAppHost(String host) {
        return matchesHost(APP_HOSTS, host);
    }

    public static boolean isMarketHost(String host) {
        return matchesHost(MARKET_HOSTS, host);
    }

    private static boolean matchesHost(List<String> domains, String host) {
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        for (String domain : domains) {
            if (host.equals(domain) || host.endsWith("." + domain)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A WebView for the activity's pages that tells listener (if any) its progress; null when the
     * activity is going away or no WebView can be made (no WebView package, or it is updating).
     */
    public static WebView createWebView(ProgressChangeListener listener, Activity activity, boolean javaScript, boolean domStorage) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return null;
        }
        WebView webView;
        try {
            webView = new WebView(activity);
        } catch (RuntimeException e) {
            Logger.error("UrlUtils", "createWebView: " + e);
            return null;
        }
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(javaScript);
        settings.setDomStorageEnabled(domStorage);
        if (listener != null) {
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    listener.onProgressChanged(newProgress);
                }
            });
        }
        return webView;
    }

    /**
     * The article page closes: the cookies its pages set (a sign-in) are written to disk now, as
     * WebView otherwise does only now and then, so they outlive the process.
     */
    public void release() {
        CookieManager.getInstance().flush();
    }

    /** A web dialog closes: as release. */
    public void removeDialog(WebViewDialog dialog) {
        Logger.debug("UrlUtils", "removeDialog " + dialog);
        release();
    }
}
