/*
 * Reads lockscreen feature switches from the WpSourceFactory store, a global setting and
 * FeatureConfig, and combines them into ribbon and carousel decisions. The ribbon function is on
 * only when FeatureConfig.ribbonSupported is true, the remote boolean is true and the open-window
 * global setting equals 1. While it is on, the lservice case (Google Play lservice disabled and
 * carousel on) takes priority over the ribbon switch. Several methods repeat that same test. The
 * carousel, ribbon-function and ribbon-switch readers catch exceptions and return false.
 */
package app.lockscreen.util;

import android.content.Context;
import android.provider.Settings;

import config.FeatureConfig;
import log.Logger;
import source.WpSourceFactory;
import util.LockscreenSettings;

public abstract class SwitchUtil {
    /**
     * 获取锁屏胶片状态：lservice_open / open / close / other
     */
    public static String getLockscreenStatus(Context context) {
        // Checked in this order: function off gives "other"; the lservice case gives
        // "lservice_open" even when the ribbon switch is on; otherwise the ribbon switch chooses
        // "open" or "close".
        if (SwitchUtil.isRibbonFunctionEnabled(context)) {
            boolean googlePlayLserviceEnabled = LockscreenSettings.isGooglePlayLserviceEnabled(context);
            boolean carouselEnabled = SwitchUtil.isLSCarouselEnabled(context);
            if (!googlePlayLserviceEnabled && carouselEnabled) {
                return "lservice_open";
            } else if (SwitchUtil.isRibbonSwitchOn(context)) {
                return "open";
            } else {
                return "close";
            }
        } else {
            return "other";
        }
    }

    public static boolean isLSCarouselEnabled(Context context) {
        // The default is true only when Google Play lservice is disabled, and a stored value
        // overrides it. Any failure returns false, not the default.
        boolean carouselDefault = !LockscreenSettings.isGooglePlayLserviceEnabled(context);
        try {
            String carouselKey = "mgz_lockscreen_carousel_enabled";
            return WpSourceFactory.get(context).getBoolean(carouselKey, carouselDefault);
        } catch (Exception e) {
            Logger.error("SwitchUtil", "getLSCarouselSwitch Ex:" + e.getMessage());
            return false;
        }
    }

    public static boolean isRibbonFunctionEnabled(Context context) {
        try {
            if (!FeatureConfig.ribbonSupported) {
                return false;
            }
            boolean abSwitch = WpSourceFactory.get(context).getBoolean("lockscreen_ribbon_function_switch", false);
            // A missing setting reads as 0, so only an explicit 1 counts as open.
            boolean isOpenWindow = Settings.Global.getInt(context.getContentResolver(), LockscreenSettings.OPEN_WINDOW_SETTING, 0) == 1;
            Logger.debug("SwitchUtil", "getRibbonFunctionSwitch gray:" + abSwitch + " isOpenWindow:" + isOpenWindow);
            return abSwitch && isOpenWindow;
        } catch (Exception e) {
            Logger.error("SwitchUtil", "getRibbonFunctionSwitch Ex:" + e.getMessage());
            return false;
        }
    }

    /**
     * 获取Ribbon胶片开关是否开启
     */
    public static boolean getRibbonStatus(Context context) {
        // -1 means the status was never stored. The first read while the function is enabled
        // stores 1, so the switch defaults to on. While the function is disabled the status is
        // forced to 0 in memory only, and the stored value is kept. Only 1 counts as on. This
        // method has no catch, so store errors propagate.
        int status = WpSourceFactory.get(context).getInt("lockscreen_ribbon_status", -1);
        boolean abSwitch = isRibbonFunctionEnabled(context);
        if (abSwitch) {
            if (status == -1) {
                WpSourceFactory.get(context).putInt("lockscreen_ribbon_status", 1);
                status = 1;
            }
        } else {
            status = 0;
        }
        return status == 1;
    }

    public static boolean isRibbonSwitchOn(Context context) {
        try {
            return getRibbonStatus(context);
        } catch (Exception e) {
            Logger.error("SwitchUtil", "getRibbonSwitch Ex:" + e.getMessage());
            return false;
        }
    }

    /**
     * 胶片功能可用、胶片开关开启，且锁屏轮播未生效
     */
    public static boolean isRibbonOnlyEnabled(Context context) {
        // Gives the same answer as getLockscreenStatus returning "open": function enabled, no
        // lservice case, and ribbon switch on.
        boolean ribbonEnabled = SwitchUtil.isRibbonFunctionEnabled(context);
        if (ribbonEnabled) {
            boolean googlePlayLserviceEnabled = LockscreenSettings.isGooglePlayLserviceEnabled(context);
            boolean carouselEnabled = SwitchUtil.isLSCarouselEnabled(context);
            boolean lserviceEnabled = !googlePlayLserviceEnabled && carouselEnabled;
            boolean ribbonStatus = SwitchUtil.isRibbonSwitchOn(context);
            return !lserviceEnabled && ribbonStatus;
        } else {
            return false;
        }
    }

    public static boolean isTwaLandPageEnabled(Context context) {
        boolean abSwitch = WpSourceFactory.get(context).getBoolean("function_switch_enable_twa_land_page", false);
        Logger.debug("SwitchUtil", "isTwaLandPageSwitchEnabled:" + abSwitch);
        return abSwitch;
    }

    public static boolean isRemoteTwaLandPageEnabled(Context context) {
        boolean abSwitch = WpSourceFactory.get(context).getBoolean("function_switch_enable_twa_land_page", false);
        Logger.debug("SwitchUtil", "isRemoteTwaLandPageSwitchEnabled:" + abSwitch);
        return abSwitch;
    }

    /**
     * Does not check the ribbon switch itself. The result stays true until
     * setRibbonFirstContentShown stores true, so callers must record the first showing.
     */
    public static boolean shouldShowRibbonFirstContent(Context context) {
        boolean googlePlayLserviceEnabled = LockscreenSettings.isGooglePlayLserviceEnabled(context);
        boolean carouselEnabled = SwitchUtil.isLSCarouselEnabled(context);
        boolean lserviceEnabled = !googlePlayLserviceEnabled && carouselEnabled;
        boolean ribbonFunctionEnabled = SwitchUtil.isRibbonFunctionEnabled(context);
        // 胶片首条内容只展示一次
        boolean isRibbonFirstContentShown =
                WpSourceFactory.get(context).getBoolean("lockscreen_ribbon_content_first_show", false);
        Logger.debug("SwitchUtil", "getShowRibbonFirstContent " + " carouselEnabled:" + carouselEnabled + " isRibbonFirstContentShown:" + isRibbonFirstContentShown);
        return !lserviceEnabled && ribbonFunctionEnabled && !isRibbonFirstContentShown;
    }

    /**
     * Passing false makes the first content eligible to show again.
     */
    public static void setRibbonFirstContentShown(Context context, boolean isShown) {
        Logger.debug("SwitchUtil", "setRibbonFirstContentShown isShown:" + isShown);
        WpSourceFactory.get(context).putBoolean("lockscreen_ribbon_content_first_show", isShown);
    }
}
