/*
 * Fills an empty wallpaper list from the reserve. For each source, in the given order, it loads
 * that source's saved wallpapers and keeps those whose ids the reserve lists and whose image file
 * exists. A non-empty list passes through unchanged.
 */
package com.transsion.magazineservice.creative.reserve;

import com.transsion.lockscreen.wps.online.bean.OnlineWp;
import com.transsion.lockscreen.wps.online.bean.OnlineWpsParser;
import com.transsion.magazineservice.creative.reserve.v2.ReserveWpManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import log.Logger;

/**
 * When no source has a wallpaper to show, the reserve (the last wallpapers each source had,
 * ReserveWpManager) stands in, as long as their images are still on disk.
 */
public final class CreativeReserveUtil {
    private static final String TAG = "CreativeReserveUtil";

    private CreativeReserveUtil() {
    }

    public static List<OnlineWp> checkAppendReserveWps(List<String> sources, List<OnlineWp> merged) {
        // Returns the caller's own list object, not a copy.
        if (!merged.isEmpty()) {
            return merged;
        }
        // merged is empty here, so result starts empty in a new list and the caller's list is
        // never changed.
        List<OnlineWp> result = new ArrayList<>(merged);
        for (String source : sources) {
            List<String> ids = ReserveWpManager.getInstance().getWpIds(source);
            if (ids.isEmpty()) {
                continue;
            }
            List<OnlineWp> saved;
            try {
                saved = OnlineWpsParser.loadOnlineWps(source);
            } catch (Exception e) {
                continue;
            }
            for (OnlineWp wp : saved) {
                // Wallpapers are added in saved-list order, not reserve order, and contains relies
                // on OnlineWp's equals to skip repeats.
                if (ids.contains(wp.getId()) && wp.wallpaperPath != null && new File(wp.wallpaperPath).isFile()
                        && !result.contains(wp)) {
                    result.add(wp);
                }
            }
        }
        // The count covers the whole result, which here is only reserve wallpapers.
        Logger.debug(TAG, "reserve wps added:" + result.size());
        return result;
    }
}
