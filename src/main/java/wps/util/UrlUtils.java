package wps.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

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

}
