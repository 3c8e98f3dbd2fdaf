/*
 * Tracks whether the device's language or mobile country code has changed. When either has, it
 * sets a persisted flag and requests a config task and an online sync interval. Triggers come from
 * register, from locale or MCC changes passed to onConfigurationChanged, and from default data
 * subscription broadcasts; each posts runCheck to the work handler through scheduleCheck. runCheck
 * compares the current values with the ones stored in PreferenceStore, stores the new values and
 * reports change events. Static helpers write to a separate SharedPreferences file and read or
 * clear the flag.
 */
package com.transsion.magazineservice.creative;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.text.TextUtils;

import util.DeviceInfo;

import com.transsion.magazineservice.wallpaper.ThreadPools;

import log.Logger;
import receiver.ReceiverRegistrar;
import tracking.EventTracker;
import tracking.EventTracker2;
import prefs.PreferenceStore;
import app.AppContextHolder;

public class FocusConfigManager {

    private final String tag = "FocusConfigMgr";
    /**
     * Read once when the instance is built; when false, register and onConfigurationChanged do
     * nothing.
     */
    private final boolean enabled = PreferenceStore.getInstance().getBoolean("observe_focus_config_enabled", true);
    /**
     * Holds the last configuration seen, so each change is diffed against the previous one rather
     * than the startup one.
     */
    private final Configuration lastConfig = new Configuration();

    private void checkFocusConfig(boolean isInit, Configuration configuration) {
        Logger.debug(tag, "checkFocusConfig init:" + isInit + " newConfig:" + configuration);

        // The diff must be taken before lastConfig is overwritten. From register, configuration is
        // lastConfig itself, so diff is 0 and only isInit schedules the check.
        int diff = configuration.diff(lastConfig);
        lastConfig.setTo(configuration);

        // Other configuration changes just update lastConfig without scheduling anything.
        if (isInit || (diff & ActivityInfo.CONFIG_LOCALE) != 0
                || (diff & ActivityInfo.CONFIG_MCC) != 0) {
            scheduleCheck();
        }
    }

    /**
     * A default data subscription change schedules the same debounced check, which re-reads both
     * language and MCC.
     */
    private final BroadcastReceiver simChannelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.info(tag, "receive sim data channel changed");
            scheduleCheck();
        }
    };


    public static SharedPreferences getPrefs() {
        return AppContextHolder.getContext().getSharedPreferences("gplink_sp_file_name", Context.MODE_PRIVATE);
    }

    public FocusConfigManager register(Context context) {
        if (!enabled) return this;
        lastConfig.setTo(context.getResources().getConfiguration());
        checkFocusConfig(true, lastConfig);

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.ACTION_DEFAULT_DATA_SUBSCRIPTION_CHANGED");
        ReceiverRegistrar.register(AppContextHolder.getContext(), simChannelReceiver, filter);
        return this;
    }

    public static boolean isFocusConfigChanged() {
        int isChanged = PreferenceStore.getInstance().getInt("mgz_focus_config_changed", 0);
        return isChanged == 1;
    }

    /**
     * A single instance is kept so that scheduleCheck's remove() matches the runnable posted
     * earlier.
     */
    private final Runnable checkRunnable = this::runCheck;

    private void runCheck() {
        // Both checks run before the test, so each stored value is updated even when the other
        // already reports a change.
        boolean langChange = checkLanguageChanged();
        boolean mccChange = checkMccChanged();
        Logger.debug(tag, "checkRunnable langChanged:" + langChange + " mccChanged:" + mccChange);
        if (langChange || mccChange) {
            // The flag stays at 1 until resetFocusConfigChanged sets it back to 0;
            // isFocusConfigChanged counts only exactly 1.
            markFocusConfigChanged();
            TaskScheduler.getInstance().requestTask(
                    TaskScheduler.TaskTag.TAG_REQUEST_CONFIG);
            OnlineSyncManager.getInstance().requestInterval(true);
        }
    }

    // Debounces the check: any pending run is dropped and a new one is posted after 5 s.
    private void scheduleCheck() {
        ThreadPools.HandlerWrapper h = ThreadPools.WORK_HANDLER;
        h.remove(checkRunnable);
        h.postDelayed(5000L, checkRunnable);
    }

    public static void putLongPref(String key, long value) {
        // An empty key is skipped without notice.
        if (!TextUtils.isEmpty(key)) {
            getPrefs().edit().putLong(key, value).apply();
        }
    }

    public static void putStringPref(String key, String value) {
        // Empty values are never written, so a blank MCC leaves the last stored key_imsi in place.
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            getPrefs().edit().putString(key, value).apply();
        }
    }

    public static void resetFocusConfigChanged() {
        PreferenceStore.getInstance().putInt("mgz_focus_config_changed", 0);
    }

    public static void markRequestSuccessTime(String key, String magzineId) {
        // The fixed suffix makes the combined key non-empty, so a 0 is always written, even for a
        // null key or id, which concatenate as "null".
        putLongPref(key + magzineId + "_request_success_time", 0);
    }

    public static void markFocusConfigChanged() {
        PreferenceStore.getInstance().putInt("mgz_focus_config_changed", 1);
    }

    private boolean checkLanguageChanged() {
        String lang = DeviceInfo.getLanguage();
        String last = PreferenceStore.getInstance().getString("mgz_mark_language_changed", "");
        // An empty stored value marks the first run: the language is saved but no change is
        // reported. Example: stored "en" and current "fr" save "fr", report "en,fr" and return
        // true.
        boolean isInit = TextUtils.isEmpty(last);
        if (isInit || !TextUtils.equals(lang, last)) {
            Logger.info(tag, "updateLang local lang changed .last:" + last + " newLang:" + lang + " isInit:" + isInit);
            PreferenceStore.getInstance().putString("mgz_mark_language_changed", lang);
            if (!isInit) {
                //cannot report in first init
                EventTracker2.onEvent("lag_change", null);
                EventTracker.report(2508, "lag_change", "content", last + "," + lang);
                return true;
            }
        }
        return false;
    }

    private boolean checkMccChanged() {
        String mcc = DeviceInfo.getMcc();
        putStringPref("key_imsi", mcc);
        // Here "none" marks the first run, so after that an empty MCC is compared and counts as a
        // change like any other value.
        String last = PreferenceStore.getInstance().getString("mgz_mark_mcc_changed", "none");
        boolean isInit = "none".equals(last);
        if (isInit || !TextUtils.equals(mcc, last)) {
            Logger.info(tag, "updateMcc mcc changed last:" + last + " now:" + mcc + " isInit:" + isInit);
            PreferenceStore.getInstance().putString("mgz_mark_mcc_changed", mcc);
            if (!isInit) {
                //cannot report in first init
                EventTracker2.onEvent("mcc_change", null);
                EventTracker.report(2508, "mcc_change", "content", last + "," + mcc);
                return true;
            }
        }
        return false;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // Without an earlier register call, lastConfig is still a default Configuration, so the
        // first diff is taken against it.
        if (!enabled) return;
        checkFocusConfig(false, newConfig);
    }
}
