/*
 * Reads and writes two JSON preferences, one for liked and one for hidden wallpaper ids, each
 * mapping a source to a set of ids. ToolBoxMgr loads a map, changes it and saves the whole map
 * back.
 */
package com.transsion.magazineservice.creative.toolbox;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.HashMap;
import java.util.Set;

import prefs.PreferenceStore;

/** The liked and hidden wallpaper ids per source, kept in preferences. */
public final class ToolboxUtil {
    static final String KEY_LIKE = "mgz_like_ids";
    static final String KEY_HIDE = "mgz_hide_ids";

    private ToolboxUtil() {
    }

    public static HashMap<String, Set<String>> loadLikeIds() {
        return load(KEY_LIKE);
    }

    public static HashMap<String, Set<String>> loadHideIds() {
        return load(KEY_HIDE);
    }

    public static void saveLikeCacheToSp(HashMap<String, Set<String>> ids) {
        // Overwrites the whole stored map, so any source missing from ids is lost.
        PreferenceStore.getInstance().putString(KEY_LIKE, JSON.toJSONString(ids));
    }

    public static void saveHideCacheToSp(HashMap<String, Set<String>> ids) {
        PreferenceStore.getInstance().putString(KEY_HIDE, JSON.toJSONString(ids));
    }

    /**
     * Each load parses the stored string anew, so every caller gets its own map. Missing, empty or
     * unparsable data gives an empty map, never null.
     */
    private static HashMap<String, Set<String>> load(String key) {
        String raw = PreferenceStore.getInstance().getString(key, "");
        if (TextUtils.isEmpty(raw)) {
            return new HashMap<>();
        }
        try {
            HashMap<String, Set<String>> map = JSON.parseObject(raw, new TypeReference<HashMap<String, Set<String>>>() {
            });
            return map == null ? new HashMap<>() : map;
        } catch (RuntimeException e) {
            return new HashMap<>();
        }
    }
}
