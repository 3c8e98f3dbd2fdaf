/*
 * Builds the full URLs of the ad server endpoints. Each method first picks a host: the staging
 * host when useTestServer is set, otherwise the production host. A non-empty debug.magazine.server
 * property replaces either choice. Query values are appended exactly as DeviceInfo returns them,
 * without URL encoding.
 */
package ad.url;

import android.content.Context;

import util.DeviceInfo;

import com.transsion.magazineservice.creative.OnlineSyncManager;

import env.Environment;

import wps.util.SystemPropertyReader;

import app.AppContextHolder;

public abstract class AdUrls {

    /**
     * Read once from the system property when the class loads, with false as the default. Later
     * changes to the property only take effect through setUseTestServer.
     */
    public static boolean useTestServer = SystemPropertyReader.getBoolean("debug.magazine.test.server", false);

    public static void setUseTestServer(boolean isTestServer) {
        useTestServer = isTestServer;
    }

    /**
     * 广告下载源
     */
    public static String sourceUrl() {
        String baseUrl;
        if (useTestServer) {
            baseUrl = stagingHost();
        } else {
            // Only sourceUrl also asks OnlineSyncManager.isTestEnvironment(), so it can reach
            // staging even while useTestServer is false.
            baseUrl = OnlineSyncManager.isTestEnvironment() ? stagingHost() : baseHost();
        }
        return baseUrl + "/adAggreg/lockscreen/api/source/v2";
    }

    /**
     * 广告下载周期
     */
    public static String intervalUrl() {
        String baseUrl = useTestServer? stagingHost(): baseHost();
        return  baseUrl + "/adAggreg/lockscreen/api/interval" +
                "?gaid=" + DeviceInfo.getGaid() +
                "&channelId=" + "YOUR_CHANNEL_ID";
    }

    /**
     * 隐私协议
     */
    public static String privacyAgreementUrl() {
        // The application context from the holder supplies the country and app version values.
        Context context = AppContextHolder.getContext().getApplicationContext();
        String baseUrl = useTestServer? stagingHost(): baseHost();
        return baseUrl + "/adaggreg-web/privacyAgreement.html" +
                "?country=" + DeviceInfo.getCountry(context) +
                "&language=" + DeviceInfo.getLanguage() +
                "&version=" + DeviceInfo.getVersion(context) +
                "&brand=" + DeviceInfo.getBrand();
    }

    /**
     * The system property debug.magazine.server (e.g. http://localhost:8090), when set, is the one
     * host of every server call: the server stand-in on this machine.
     */
    private static String serverOverride() {
        return SystemPropertyReader.getProperty("debug.magazine.server", "");
    }

    private static String stagingHost() {
        String server = serverOverride();
        // An empty override falls back to the fixed staging host.
        return server.isEmpty() ? "https://staging.adserver.example" : server;
    }

    private static String baseHost() {
        String server = serverOverride();
        // The override wins over both production hosts; otherwise Environment.useAlternateHost()
        // chooses between the two fixed hosts.
        if (!server.isEmpty()) {
            return server;
        }
        if (Environment.useAlternateHost()) {
            return "https://alt.adserver.example";
        } else {
            return "https://default.adserver.example";
        }
    }

    public static String scaleUrl() {
        String baseUrl = useTestServer ? stagingHost() : baseHost();
        return baseUrl + "/adAggreg/api/lockscreenScale";
    }

    public static String upgradeUrl() {
        String baseUrl = useTestServer ? stagingHost() : baseHost();
        return baseUrl + "/adAggreg/lockscreen/api/upgrade";
    }
}
