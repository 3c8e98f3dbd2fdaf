/*
 * Static helpers that prepare and prune lists of OnlineWp wallpapers. They rewrite file paths as
 * URI strings and grant access to them. They decide removal from file existence, move status, id
 * lists, destroy time, expiry and hidden state, and they read removal and source-override settings
 * kept as JSON strings in PreferenceStore. updateAllStates sets tmpShowState, which isNeedRemove,
 * mustBeRemoved and removeHiddenOrMoved all read, so it must run first for those checks to see
 * current data. Every list-changing method edits the caller's list in place.
 */
package com.transsion.magazineservice.creative;

import android.net.Uri;
import android.text.TextUtils;

import app.AppContextHolder;
import log.Logger;
import util.UriHelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.transsion.lockscreen.wps.online.bean.OnlineWp;

import wps.util.BitmapLoader;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

public abstract class CreativeUtil {

    private static final String TAG = "CreativeUtil";

    /**
     * 将allWallpapers 内元素的path由file path转换为uri path
     */
    public static void updateWallpaperPaths(List allWallpapers, String tag) {
        // An explicit Iterator is used so entries can be removed during the loop without a
        // ConcurrentModificationException.
        for (Iterator it = allWallpapers.iterator(); it.hasNext();) {
            OnlineWp wp = (OnlineWp) it.next();
            String path = wp.wallpaperPath;
            // A path already in URI form is only granted. Any other path is converted first and
            // then granted.
            if (BitmapLoader.isUri(path)) {
                Logger.debug(TAG, "changeWpPathToUri already:" + path);
                UriHelper.grantUri(AppContextHolder.getContext(), Uri.parse(path), tag);
            } else {
                String uri = UriHelper.toUriString(AppContextHolder.getContext(), path);
                // The converted value is stored even when empty, so a failed conversion leaves an
                // empty path for the check below.
                wp.wallpaperPath = uri;
                Logger.debug(TAG, "changeWpPathToUri from:" + path + "\nto:" + uri);
                if (!TextUtils.isEmpty(uri)) {
                    UriHelper.grantUri(AppContextHolder.getContext(), Uri.parse(uri), tag);
                }
            }
            // This check runs after both branches, so a null or empty path from either one drops
            // the entry from the caller's list.
            if (TextUtils.isEmpty(wp.wallpaperPath)) {
                // 异常数据移除处理
                Logger.debug(TAG, "changeWpPathToUri null path id:" + wp.getId());
                it.remove();
            }
        }
    }

    /**
     * Never returns null. A missing or empty preference, or a parse failure, gives an immutable
     * empty map, so callers must not put into the result.
     */
    public static Map getRemoveConfig() {
        Map mRemoveConfigs = null;
        String configJson = prefs.PreferenceStore.getInstance().getString("config_remove_id", "");
        if (!TextUtils.isEmpty(configJson)) {
            try {
                Gson gson = new Gson();
                // Gson returns null for the JSON literal null, and the return statement turns that
                // into the empty map too.
                mRemoveConfigs = gson.fromJson(configJson,
                        new TypeToken<Map<String, List<String>>>() {
                        }.getType());
            } catch (Exception e) {
                Logger.error(TAG, "getRemoveConfig() error : " + e.getMessage());
            }
        }
        return mRemoveConfigs == null ? Collections.emptyMap() : mRemoveConfigs;
    }

    /**
     * A null wallpaper counts as needing removal. removeIds must be non-null because it is
     * searched with String.contains.
     */
    public static boolean isNeedRemove(boolean offlineTimeout,
            OnlineWp wallpaper, String removeIds,
            List removeConfigID) {
        boolean isNeedRemove = true;
        if (wallpaper != null) {
            long currentTime = System.currentTimeMillis();
            boolean isFileExist = BitmapLoader.exists(AppContextHolder.getContext(), wallpaper.wallpaperPath);
            boolean pastDestroyTime = currentTime > wallpaper.getDestroyTime();
            boolean moveStatus = wallpaper.moveStatus;
            boolean isExpiryDate = wallpaper.isExpiryDate();
            // This is a substring test on a String, not a list lookup: removeIds "a12,b3" matches
            // magazine_id "12".
            boolean removeByID = removeIds.contains(wallpaper.magazine_id);
            boolean removeByConfig = removeConfigID != null
                    && removeConfigID.contains(wallpaper.magazine_id);
            // Entries with sourceType 1 are never treated as hidden, whatever their show state.
            boolean isHide = !wallpaper.tmpShowState
                    && wallpaper.sourceType != 1;
            Logger.debug(TAG,
                    "isNeedRemove:" + wallpaper.magazine_id + " path:" + wallpaper.wallpaperPath
                            + " isFileExist:" + isFileExist
                            + " move status:" + moveStatus
                            + " remove id:" + removeByID
                            + " destroy:" + pastDestroyTime
                            + " config removed:" + removeByConfig
                            + " isExpiryDate:" + isExpiryDate
                            + " isHide:" + isHide);
            // Any one true flag is enough for removal.
            isNeedRemove = (!isFileExist || moveStatus ||
                    removeByID || pastDestroyTime || removeByConfig || isExpiryDate || isHide);
        }
        return isNeedRemove;
    }

    /**
     * Returns true only when the source_override JSON maps sourceName to 1. A missing key reads as
     * 0, and an empty or unparsable preference leaves the state at 0, so all of these give false.
     */
    public static boolean isSourceOverridden(String sourceName) {
        String sourceConfigKey = "source_override";
        String overrideJson = prefs.PreferenceStore.getInstance().getString(sourceConfigKey, "");
        int state = 0;
        if (!TextUtils.isEmpty(overrideJson)) {
            try {
                JSONObject object = JSON.parseObject(overrideJson, Feature.OrderedField);
                state = object.getIntValue(sourceName);
            } catch (Exception e) {
                Logger.error(TAG, "parse source override err:" + e);
            }
        }
        return state == 1;
    }

    /**
     * An entry is dropped only when it is past its destroy time and its id is absent from the kept
     * list.
     */
    private static boolean isExpiredAndNotListed(long now, List list, OnlineWp wp) {
        if (now > wp.getDestroyTime() && !list.contains(wp.getId())) {
            return true;
        }
        return false;
    }

    private static boolean matchesId(OnlineWp wp, String id) {
        return TextUtils.equals(id, wp.getId());
    }

    private static boolean matchesIdForShow(OnlineWp wp, String id) {
        return TextUtils.equals(id, wp.getId());
    }

    /**
     * Both sets are looked up by wp.source. tmpLikeState is true only if the like set contains the
     * id. tmpShowState is true unless the show set contains the id, so a source with no show set
     * is treated as shown.
     */
    private static void updateTmpStates(HashMap likes, HashMap shows, OnlineWp wp) {
        Set<String> likeSet = (Set<String>) likes.get(wp.source);
        Set<String> showSet = (Set<String>) shows.get(wp.source);
        wp.tmpLikeState = likeSet != null && likeSet.stream().anyMatch(id -> matchesId(wp, id));
        wp.tmpShowState = (showSet == null || showSet.stream().noneMatch(id -> matchesIdForShow(wp, id)));
    }

    /**
     * Applies the same null, file, id-string, config, move and hidden tests as isNeedRemove, but
     * not destroy time or expiry. ids must be non-null.
     */
    public static boolean mustBeRemoved(boolean offlineTimeout, OnlineWp wp,
            String ids, List removeIds) {
        boolean ret = true;
        if (wp != null) {
            boolean exist = BitmapLoader.exists(AppContextHolder.getContext(), wp.wallpaperPath);
            // Also a substring test on the ids string.
            boolean inRemoved = ids.contains(wp.magazine_id);
            boolean inRemoveIds = removeIds != null && removeIds.contains(wp.magazine_id);
            boolean move = wp.moveStatus;
            boolean hide = !wp.tmpShowState && wp.sourceType != 1;
            ret = !exist || inRemoved || inRemoveIds || move || hide;
            Logger.debug(TAG, "mustBeRemoved#isHide:" + hide + " id:" + wp.magazine_id);
        }
        Logger.debug(TAG,
                "mustBeRemoved#removed:" + ret + " id:" + (wp != null ? wp.magazine_id : ""));
        return ret;
    }

    // 专门处理过期删除的逻辑
    public static void removeExpired(List wps, List keptIds) {
        long now = System.currentTimeMillis();
        // now is captured once, so every entry is compared against the same instant.
        wps.removeIf((Predicate<OnlineWp>) (wp) -> isExpiredAndNotListed(now, keptIds, wp));
    }

    // 移除已移动、被配置移除或隐藏的壁纸
    public static void removeHiddenOrMoved(List wps, Map rMIDsBySource) {
        // The checks run in order: moved entries and config-listed ids are removed first, then
        // entries that are shown or have sourceType 1 are kept, and all the rest are removed.
        for (Iterator it = wps.iterator(); it.hasNext();) {
            OnlineWp wp = (OnlineWp) it.next();
            // ids is null when the map has no entry for this source, and the config test is then
            // skipped.
            List ids = (List) rMIDsBySource.get(wp.source);
            // 如果 moveStatus 为 true，直接移除
            if (wp.moveStatus) {
                it.remove();
            }
            // 如果 ids 不为 null 且包含 wp 的 magazineId，移除
            else if (ids != null && ids.contains(wp.getMagazine_id())) {
                it.remove();
            }
            // 如果 tmpShowState 为 true 或 sourceType 为 1，不移除
            else if (wp.tmpShowState || wp.sourceType == 1) {
                // 不移除
            }
            // 其他情况移除
            else {
                it.remove();
            }
        }
    }

    /**
     * Mutates each wallpaper. The map values are cast to Set<String>, so they must hold sets.
     */
    public static void updateAllStates(List wps, HashMap like,
            HashMap shows) {
        // 更新状态
        wps.forEach((Consumer<OnlineWp>) (wp) -> updateTmpStates(like, shows, wp));
    }

}
