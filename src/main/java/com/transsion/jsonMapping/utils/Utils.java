/*
 * Static helpers that mostly pass through to DeviceInfo, the package manager, system properties
 * and secure settings. getANDROID_ID, getChannel and the screen size methods take their context
 * from MappingSdk.getContext, so MappingSdk.init or AppContextHolder must already hold one before
 * they are called.
 */
package com.transsion.jsonMapping.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;
import android.text.TextUtils;

import com.transsion.jsonMapping.MappingSdk;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.DeviceInfo;
import wps.util.SystemPropertyReader;

/** Device and app facts that the mapping requests send. */
public final class Utils {
    private Utils() {
    }

    public static String getGAID() {
        return DeviceInfo.getGaid();
    }

    public static String getLanguage() {
        return DeviceInfo.getLanguage();
    }

    public static String getCountryCode() {
        return DeviceInfo.getCountry();
    }

    public static String getTimeZone() {
        return DeviceInfo.getTimeZone();
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getAppName(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        CharSequence label = context.getPackageManager().getApplicationLabel(info);
        // A null label gives an empty string, so callers never get null.
        return label == null ? "" : label.toString();
    }

    /** The country chosen when the device was set up, else the current one. */
    public static String getOobeCountry() {
        String oobe = SystemPropertyReader.getProperty("persist.sys.oobe_country", "");
        return TextUtils.isEmpty(oobe) ? DeviceInfo.getCountry() : oobe;
    }

    public static String getLocaleCountry() {
        return Locale.getDefault().getCountry();
    }

    public static String getANDROID_ID() {
        String id = Settings.Secure.getString(MappingSdk.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // A missing id becomes an empty string, so getChannel always has something to hash.
        return id == null ? "" : id;
    }

    /** This install's bucket 0..99 for staged roll-outs, stable across starts. */
    public static int getChannel() {
        // floorMod keeps a negative hash in range: a hash of -7 gives floorMod(-7, 100) = 93,
        // where -7 % 100 would give -7.
        return Math.floorMod(getANDROID_ID().hashCode(), 100);
    }

    public static int getScreenHeight() {
        return DeviceInfo.getDisplayHeight(MappingSdk.getContext());
    }

    public static int getScreenWidth() {
        return DeviceInfo.getDisplayWidth(MappingSdk.getContext());
    }

    /** A JSON object or array. */
    public static boolean isJson(String text) {
        // Null and empty text return false before any parsing.
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        try {
            // An object is tried first and an array only after it fails, so any other text, such
            // as a bare number or a quoted string, returns false.
            new JSONObject(text);
            return true;
        } catch (JSONException e) {
            try {
                new JSONArray(text);
                return true;
            } catch (JSONException e2) {
                return false;
            }
        }
    }
}
