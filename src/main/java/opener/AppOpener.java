package opener;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import com.transsion.lockscreen.wps.online.bean.OnlineWp;

import java.util.List;

import log.Logger;
import wps.util.UrlUtils;

/** Opens an article or a link outside the app: in the app its deep link names, or in a browser. */
public final class AppOpener {
    private static final String TAG = "AppOpener";

    private AppOpener() {
    }

    /**
     * The first deep link that an installed app handles, else (with the TWA landing page on) the
     * article's web address in the browser. False when neither opened, so the caller shows the
     * article itself.
     */
    public static boolean openArticle(Activity activity, boolean twa, List<String> deepLinks, String url, OnlineWp wp, int position) {
        String link = UrlUtils.firstResolvableLink(activity, deepLinks);
        if (UrlUtils.isLocalLink(link) && start(activity, link)) {
            Logger.d(TAG, "openArticle deep link " + (wp == null ? "" : wp.getId()) + " at " + position);
            return true;
        }
        if (twa && UrlUtils.isHttpUrl(url) && start(activity, url)) {
            Logger.d(TAG, "openArticle in browser " + (wp == null ? "" : wp.getId()) + " at " + position);
            return true;
        }
        return false;
    }

    /**
     * Opens the first of urls that an app handles; when none does, the web view loads fallbackUrl
     * (if given). True when an app was opened.
     */
    public static boolean openUrls(Activity activity, boolean twa, List<String> urls, String fallbackUrl, WebView webView) {
        String link = UrlUtils.firstResolvableLink(activity, urls);
        if (!TextUtils.isEmpty(link) && (twa || UrlUtils.isLocalLink(link)) && start(activity, link)) {
            return true;
        }
        if (!TextUtils.isEmpty(fallbackUrl) && webView != null) {
            webView.loadUrl(fallbackUrl);
        }
        return false;
    }

    private static boolean start(Activity activity, String link) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            Logger.e(TAG, "cannot open " + link + ": " + e);
            return false;
        }
    }
}
