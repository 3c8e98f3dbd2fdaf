/*
 * Reads device facts from the platform on each call and caches nothing: the locale and time zone
 * from the JVM defaults, SIM and network codes from TelephonyManager, the screen size from display
 * metrics and the connection kind from ConnectivityManager. Methods without a Context use the
 * application context from AppContextHolder. The methods that take a Context need a non-null one,
 * except getCountry, which falls back to the locale when given null.
 */
package util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.util.Locale;
import java.util.TimeZone;

import adid.AdvertisingId;
import app.AppContextHolder;

/** Facts about the device, its locale, SIM and network, as the server requests send them. */
public final class DeviceInfo {
    /**
     * The only values getNetworkType returns; callers compare its result against these.
     */
    public static final String NETWORK_NONE = "none";
    public static final String NETWORK_WIFI = "wifi";
    public static final String NETWORK_MOBILE = "mobile";
    public static final String NETWORK_OTHER = "other";

    private DeviceInfo() {
    }

    /** The advertising id; empty, as no advertising id service is present. */
    public static String getGaid() {
        return AdvertisingId.getId();
    }

    /** The SIM's country, else the network's, else the locale's; upper case, "" when none. */
    public static String getCountry(Context context) {
        String country = null;
        // A null context or a missing telephony service skips straight to the locale fallback.
        TelephonyManager tm = context == null ? null : context.getSystemService(TelephonyManager.class);
        if (tm != null) {
            country = tm.getSimCountryIso();
            if (TextUtils.isEmpty(country)) {
                country = tm.getNetworkCountryIso();
            }
        }
        if (TextUtils.isEmpty(country)) {
            // The locale's country may itself be empty, which ends as "".
            country = Locale.getDefault().getCountry();
        }
        // Locale.ROOT keeps the upper-casing independent of the device language; a SIM country
        // "us" gives "US".
        return country == null ? "" : country.toUpperCase(Locale.ROOT);
    }

    public static String getCountry() {
        return getCountry(AppContextHolder.getContext());
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /** Language and region, e.g. "en-US". */
    public static String getLanguageCode() {
        return Locale.getDefault().toLanguageTag();
    }

    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    /** The first three digits of the SIM operator (the mobile country code), "" without SIM. */
    public static String getMcc() {
        Context context = AppContextHolder.getContext();
        TelephonyManager tm = context == null ? null : context.getSystemService(TelephonyManager.class);
        String operator = tm == null ? null : tm.getSimOperator();
        // With no SIM operator, the registered network's operator is tried instead.
        if (TextUtils.isEmpty(operator) && tm != null) {
            operator = tm.getNetworkOperator();
        }
        // For example, operator "310260" gives "310"; an operator shorter than three characters,
        // or none at all, gives "".
        return operator != null && operator.length() >= 3 ? operator.substring(0, 3) : "";
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getVersion(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // versionName can be unset in the package, so null is turned into "".
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static int getDisplayWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    public static int getDisplayHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    /** The shorter display side: the widest an image needs to be decoded. */
    public static int getWidthLimit(Context context) {
        // Independent of orientation: 1080x2400 and 2400x1080 both give 1080.
        return Math.min(getDisplayWidth(context), getDisplayHeight(context));
    }

    public static String getNetworkType(Context context) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
        // When no capabilities are available, the older NetworkInfo path decides.
        if (caps == null) {
            android.net.NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return NETWORK_NONE;
            }
            // On this path every connected non-Wi-Fi type counts as mobile, so NETWORK_OTHER is
            // never returned here.
            return info.getType() == ConnectivityManager.TYPE_WIFI ? NETWORK_WIFI : NETWORK_MOBILE;
        }
        // Wi-Fi is checked before cellular, so a network that reports both transports gives
        // "wifi".
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return NETWORK_WIFI;
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return NETWORK_MOBILE;
        }
        // For example, an Ethernet-only connection ends here.
        return NETWORK_OTHER;
    }
}
