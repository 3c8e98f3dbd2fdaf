package util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.transsion.lockscreen.wps.online.bean.OnlineWp;

import java.util.ArrayList;
import java.util.List;

import log.Logger;
import store.DomainListStore;
import wps.util.UrlUtils;

/**
 * Drops wallpapers whose article address is on the server's domain black list, or, when the
 * white list has entries, not on it (a domain matches itself and its subdomains).
 */
public final class DeepLinkChecker {
    public static final String KEY_WHITE = "key_check_white_list";
    public static final String KEY_BLACK = "key_check_black_list";

    private DeepLinkChecker() {
    }

    public static List<OnlineWp> filterWps(Context context, List<OnlineWp> wps) {
        if (wps == null) {
            return null;
        }
        List<String> white = DomainListStore.getList(KEY_WHITE);
        List<String> black = DomainListStore.getList(KEY_BLACK);
        List<OnlineWp> result = new ArrayList<>();
        for (OnlineWp wp : wps) {
            String url = TextUtils.isEmpty(wp.magazine_url) ? wp.magazine_url_original : wp.magazine_url;
            String host = TextUtils.isEmpty(url) ? null : Uri.parse(url).getHost();
            if (host != null && (matches(black, host) || (!white.isEmpty() && !matches(white, host)))) {
                Logger.debug("DeepLinkChecker", "drop " + wp.getId() + " host:" + host);
                continue;
            }
            result.add(wp);
        }
        return result;
    }

    /**
     * True for a web link that the article page must not open, by the rule of filterWps: its
     * host is on the domain black list or, when the white list has entries, not on it. Links of
     * other schemes (an app's deep link) are not for these lists.
     */
    public static boolean isDeepLink(Context context, String url) {
        if (!UrlUtils.isHttpUrl(url)) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        List<String> white = DomainListStore.getList(KEY_WHITE);
        return host != null && (matches(DomainListStore.getList(KEY_BLACK), host) || (!white.isEmpty() && !matches(white, host)));
    }

    private static boolean matches(List<String> domains, String host) {
        for (String domain : domains) {
            if (!TextUtils.isEmpty(domain) && (host.equals(domain) || host.endsWith("." + domain))) {
                return true;
            }
        }
        return false;
    }
}
