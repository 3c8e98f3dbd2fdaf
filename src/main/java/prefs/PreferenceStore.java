package prefs;

import android.content.Context;
import android.content.SharedPreferences;

import app.AppContextHolder;

import java.util.Map;

/**
 * The app's one preference file. Every part of the app reads and writes its keys here, and the
 * key/value store that the lockscreen plug-in reads (source.WpSource) is backed by the same file,
 * so a key written under one name is read under the same one everywhere.
 */
public final class PreferenceStore {
    public static final String FILE_NAME = "mgz_preferences";

    private static final String KEY_OPEN_APP = "mgz_is_open_app";
    private static final String KEY_PRIVACY = "is_agree_privacy";
    private static final String KEY_STATUS = "mgz_registry_status";
    private static final String KEY_STATUS_CHECKED = "mgz_registry_status_checked";

    private static final PreferenceStore INSTANCE = new PreferenceStore();

    private PreferenceStore() {
    }

    public static PreferenceStore getInstance() {
        return INSTANCE;
    }

    public static SharedPreferences getPreferences() {
        return AppContextHolder.getContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /** Opens the file once at start, so the first reads on other threads find it loaded. */
    public static void init() {
        getPreferences().getAll();
    }

    public static String getString(String key) {
        return getPreferences().getString(key, "");
    }

    public static String getStringOrDefault(String key, String def) {
        return getPreferences().getString(key, def);
    }

    public static int getInt(String key, int def) {
        return getPreferences().getInt(key, def);
    }

    public static void putStrings(Map<String, String> values) {
        SharedPreferences.Editor editor = getPreferences().edit();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.apply();
    }

    public String getString(String key, String def) {
        return getPreferences().getString(key, def);
    }

    /** The stored text, or null when the key was never written. */
    public String getValue(String key) {
        return getPreferences().getString(key, null);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean def) {
        return getPreferences().getBoolean(key, def);
    }

    public long getLong(String key) {
        return getLong(key, 0L);
    }

    public long getLong(String key, long def) {
        return getPreferences().getLong(key, def);
    }

    public void putString(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public void putInt(String key, int value) {
        getPreferences().edit().putInt(key, value).apply();
    }

    public void putLong(String key, long value) {
        getPreferences().edit().putLong(key, value).apply();
    }

    public void putVersion(String key, long version) {
        putLong(key, version);
    }

    public void remove(String key) {
        getPreferences().edit().remove(key).apply();
    }

    /** The magazine scene (the swipe-left page) is open once the user turned it on. */
    public static boolean isMgzSceneOpen() {
        return getInt(KEY_OPEN_APP, 0) == 1;
    }

    public static boolean isSwipeLeftEnabled() {
        return isMgzSceneOpen();
    }

    public static void setSwipeLeftEnabled(boolean enabled) {
        INSTANCE.putInt(KEY_OPEN_APP, enabled ? 1 : 0);
    }

    /** The welcome page is where the user agrees to the privacy terms: one flag for both. */
    public static boolean isPrivacyOpen() {
        return INSTANCE.getBoolean(KEY_PRIVACY, false);
    }

    public static void savePrivacyFlag(boolean agreed) {
        INSTANCE.putBoolean(KEY_PRIVACY, agreed);
    }

    public static boolean isWelcomeDone() {
        return isPrivacyOpen();
    }

    public static void setWelcomeDone(boolean done) {
        savePrivacyFlag(done);
    }

    /** Whether the lockscreen registry's status has been stored (see setStatusResult). */
    public static boolean hasStatus() {
        return getPreferences().contains(KEY_STATUS);
    }

    public static void setStatusResult(boolean active) {
        INSTANCE.putBoolean(KEY_STATUS, active);
    }

    public static void markStatusChecked(boolean checked) {
        INSTANCE.putBoolean(KEY_STATUS_CHECKED, checked);
    }
}
