/*
 * Applies a per-source page-view cap to a wallpaper list. It reads the source's limit from the
 * source_total_max_pv JSON preference, removes sourceType 1 entries when offlineTimeout is set,
 * and passes the list and limit to WpsFilterRearranger.wpFilter.
 */
package com.transsion.magazineservice.creative;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.transsion.lockscreen.wps.online.bean.OnlineWp;

import log.Logger;
import wps.util.WpsFilterRearranger;

import java.util.List;
import java.util.function.Predicate;

public abstract class RestrictWpFilter {
    private static boolean matchesSourceType(boolean offlineTimeout, OnlineWp wp) {
        if (offlineTimeout && wp.sourceType == 1) {
            return true;
        }
        return false;
    }

    public static List filterByPvLimit(boolean offlineTimeout, String source,
            List list) {
        Logger.info("RestrictWpFilter", "pvFilter offlineTimeout:" + offlineTimeout);
        String pvsJson = prefs.PreferenceStore.getInstance().getString("source_total_max_pv", "");
        // The limit stays -1 when the preference is empty or fails to parse. A source missing from
        // valid JSON reads as 0.
        int pvs = -1;
        if (!TextUtils.isEmpty(pvsJson)) {
            try {
                JSONObject object = JSON.parseObject(pvsJson, Feature.OrderedField);
                pvs = object.getIntValue(source);
            } catch (Exception e) {
            }
        }
        // Mutates the caller's list before the filter runs.
        list.removeIf((Predicate<OnlineWp>) (e) -> matchesSourceType(offlineTimeout, e));
        return WpsFilterRearranger.wpFilter(list, pvs, true);
    }
}
