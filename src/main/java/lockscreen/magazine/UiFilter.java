/*
 * Merges freshly loaded wallpapers with the cached list behind the lockscreen UI. changeUiCache
 * flags and drops stale cache entries, removes new normal items already cached, and splits the
 * cache into shown and not-shown parts before calling combine. combine keeps the shown part in
 * order and appends the not-shown part, with direct items mixed in by WpsFilterRearranger. It
 * picks the insert type from the direct items' source interval and the position of the first
 * direct item. Both public methods mutate lists they are given.
 */
package lockscreen.magazine;

import android.text.TextUtils;

import com.transsion.lockscreen.common.bean.MgzWallpaper;
import com.transsion.lockscreen.wps.online.bean.OnlineWp;

import wps.util.WpsFilterRearranger;

import log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

public abstract class UiFilter {
    private static final String TAG = "UiFilter";

    /**
     * Returns a new list: newShownWps in order, then whatever insertDirectSource returns for the
     * not-shown and direct lists. The insert type is 1 when the interval is zero or negative, when
     * there are no not-shown items, or when the spacing test passes. It is 0 when newShownWps is
     * empty and the interval is positive, or when the test fails.
     */
    public static List combine(String tag, List uiOldWps, List newShownWps, List newNoShownWps, List newDirectWps) {
        if (Logger.isDebug()) {
            Logger.details(TAG, tag + "combine ", "ui    Wps:" + uiOldWps.size() + OnlineWp.printIds(uiOldWps),
                    "shown Wps:" + newShownWps.size() + OnlineWp.printIds(newShownWps),
                    "no  Shown:" + newNoShownWps.size() + OnlineWp.printIds(newNoShownWps),
                    "directWps:" + newDirectWps.size() + OnlineWp.printIds(newDirectWps));
        }
        List<MgzWallpaper> retWps = new ArrayList<>(newShownWps);
        if (!uiOldWps.isEmpty()) {
            retWps.indexOf(uiOldWps.get(uiOldWps.size() - 1));
        }
        boolean insertToFront = true;
        int interval = -1;
        if (!newDirectWps.isEmpty()) {
            // Only the first direct item's interval is read; an empty direct list leaves -1, which
            // selects type 1.
            interval = ((OnlineWp) newDirectWps.get(0)).getSourceInterval();
        }
        Logger.detail(TAG, tag + "combine ", "interval:" + interval);
        if (interval <= 0) {
            insertToFront = true;
        } else if (newShownWps.isEmpty()) {
            insertToFront = false;
        } else {
            // Index of the first non-normal OnlineWp among the shown items, or -1 when there is
            // none.
            int firstDirectIndex = findFirst(newShownWps, wp -> isDirectWp(wp));
            Logger.detail(TAG, tag + "combine ", "firstDirectIndex:" + firstDirectIndex);
            if (!newNoShownWps.isEmpty()) {
                // Example: interval 3 with 4 not-shown items gives remainder 1. With 5 shown items
                // and none direct, 5 + 1 is not below 3, so the type is 0; if the first direct
                // item sat at index 1, then 1 + 1 = 2 < 3 gives type 1.
                int remainder = newNoShownWps.size() % interval;
                if (remainder == 0) {
                    // With no remainder the test reduces to this: if no direct item is shown,
                    // fewer shown items than the interval; otherwise, a first direct index below
                    // the interval.
                    if ((firstDirectIndex != -1 || newShownWps.size() < interval) && (firstDirectIndex == -1 || firstDirectIndex < interval)) {
                        insertToFront = true;
                    } else {
                        insertToFront = false;
                    }
                } else if ((firstDirectIndex != -1 || newShownWps.size() + remainder < interval) && (firstDirectIndex == -1 || firstDirectIndex + remainder < interval)) {
                    insertToFront = true;
                } else {
                    insertToFront = false;
                }
            }
        }
        Logger.detail(TAG, tag + "combine ", "insertType:" + (insertToFront ? 1 : 0));
        List directWps = WpsFilterRearranger.insertDirectSource(newNoShownWps, newDirectWps, insertToFront ? 1 : 0);
        retWps.addAll(directWps);
        if (Logger.isDebug()) {
            Logger.detail(TAG, tag + "combine ", "combined result:" + retWps.size() + OnlineWp.printIds(retWps));
        }
        return retWps;
    }

    private static int findFirst(List<MgzWallpaper> wps, Predicate<MgzWallpaper> rule) {
        for (int i = 0; i < wps.size(); i++) {
            MgzWallpaper wp = wps.get(i);
            if (rule.test(wp)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isDirectWp(MgzWallpaper wp) {
        return (wp instanceof OnlineWp) && !((OnlineWp) wp).isNormalType();
    }

    private static boolean isSameId(MgzWallpaper wp, OnlineWp directWp) {
        return TextUtils.equals(directWp.getId(), wp.getId());
    }

    private static void markTempRemove(List<? extends MgzWallpaper> shownWps, List<OnlineWp> newDirectWps, MgzWallpaper wp) {
        // The flag is set when the item is neither among the new normal items (by equals) nor
        // shares an id with a new direct item, and cleared otherwise, so every call recomputes it.
        wp.tempRemove = !shownWps.contains(wp) && newDirectWps.stream().noneMatch(directWp -> isSameId(wp, directWp));
    }

    private static boolean shouldRemoveTemp(List<? extends MgzWallpaper> uiWps, MgzWallpaper wp) {
        // An item still bound in the UI is kept even when flagged.
        return !uiWps.contains(wp) && wp.tempRemove;
    }

    private static void splitByTempPv(List<MgzWallpaper> temp, List<MgzWallpaper> cacheShown, MgzWallpaper wp) {
        // tempPv 1 goes to the first list, which changeUiCache treats as shown; any other value
        // goes to the not-shown list.
        if (wp.getTempPv() == 1) {
            temp.add(wp);
        } else {
            cacheShown.add(wp);
        }
    }

    /**
     * uiWps is cleared and refilled with the result. cacheWps has its tempRemove flags recomputed
     * and, at startup, loses stale entries, and normalWps loses items already cached. isStartUp
     * controls both the stale removal and the tempPv split.
     */
    public static void changeUiCache(String tag, List uiWps, List cacheWps, List normalWps, List directWps, List uiShownWps, boolean isStartUp) {
        if (Logger.isDebug()) {
            Logger.details(TAG, tag + "changeUiCache start",
                    "cacheWps:" + cacheWps.size() + OnlineWp.printIds(cacheWps),
                    "cacheState:" + cacheWps.size() + OnlineWp.printTempRemove(cacheWps),
                    "cacheShown:" + cacheWps.size() + OnlineWp.printTempPv(cacheWps),
                    "uiBindWps:" + uiShownWps.size() + OnlineWp.printIds(uiShownWps),
                    "newNormalWps:" + normalWps.size() + OnlineWp.printIds(normalWps),
                    "newDirectWps:" + directWps.size() + OnlineWp.printIds(directWps),
                    "newDirectPv:" + directWps.size() + OnlineWp.printDirectPv(directWps));
        }
        // 1. 标记旧数据中的失效数据
        cacheWps.forEach((Consumer<MgzWallpaper>) wp -> markTempRemove(normalWps, directWps, wp));
        if (Logger.isDebug()) {
            Logger.details(TAG, tag + "changeUiCache mark delete for invalid wp",
                    "cacheState:" + cacheWps.size() + OnlineWp.printTempRemove(cacheWps));
        }
        //2.清除失效数据,包括正常类型和直投
        if (isStartUp) {
            // Runs only at startup, and items the UI still shows survive even when flagged.
            cacheWps.removeIf((Predicate<MgzWallpaper>) wp -> shouldRemoveTemp(uiShownWps, wp));
        }
        if (Logger.isDebug()) {
            Logger.details(TAG, tag + "changeUiCache after destroy invalid old",
                    "cacheWps:" + cacheWps.size() + OnlineWp.printIds(cacheWps),
                    "cacheState:" + cacheWps.size() + OnlineWp.printTempRemove(cacheWps),
                    "cacheShown:" + cacheWps.size() + OnlineWp.printTempPv(cacheWps));
        }
        //3.新数据和旧数据去重
        normalWps.removeIf((Predicate<MgzWallpaper>) wp -> cacheWps.contains(wp));
        if (Logger.isDebug()) {
            Logger.details(TAG, tag + "changeUiCache after remove same",
                    "newNormalWps:" + normalWps.size() + OnlineWp.printIds(normalWps));
        }
        //4.按tempPv拆分cacheWps

        List<MgzWallpaper> cacheAll = new ArrayList<>();
        List<MgzWallpaper> cacheNotShown = new ArrayList<>();
        if (isStartUp) {
            cacheWps.forEach((Consumer<MgzWallpaper>) wp -> {
                splitByTempPv(cacheAll, cacheNotShown, wp);
            });
        } else {
            // Outside startup the whole cache counts as shown, so cacheNotShown gets only the new
            // normal items.
            cacheAll.addAll(cacheWps);
        }

        if (Logger.isDebug()) {
            Logger.details(TAG, tag + "changeUiCache split cacheWps",
                    "shown  Wps:" + cacheAll.size() + OnlineWp.printIds(cacheAll),
                    "shownState:" + cacheAll.size() + OnlineWp.printTempRemove(cacheAll),
                    "noShownWps:" + cacheNotShown.size() + OnlineWp.printIds(cacheNotShown));
        }

        //5.去掉未展示数据中的直投数据,再追加新的正常类型数据
        cacheNotShown.removeIf(wp -> isDirectWp(wp));
        cacheNotShown.addAll(normalWps);
        if (Logger.isDebug()) {
            Logger.details(TAG, tag + "changeUiCache noShownWps <<== newNormalWps",
                    "noShownWps:" + cacheNotShown.size() + OnlineWp.printIds(cacheNotShown));
        }

        //6.拼接cacheAll和cacheNotShown
        List<MgzWallpaper> result = combine(tag, uiShownWps, cacheAll, cacheNotShown, directWps);

        // combine has already returned a separate list, so clearing uiWps does not affect the
        // result.
        uiWps.clear();
        uiWps.addAll(result);

        if (Logger.isDebug()) {
            Logger.details(TAG, tag + "changeUiCache result shownWps + combined",
                    "target:" + uiWps.size() + OnlineWp.printIds(uiWps));
        }
    }
}
