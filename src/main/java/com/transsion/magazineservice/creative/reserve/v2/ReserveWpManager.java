/*
 * Stores the reserve as one JSON preference that maps each source to its id list. getWpMap reads
 * and parses it afresh on every call, and addWps merges new wallpapers in and writes the whole map
 * back. Both are synchronized on the single instance, so concurrent adds do not overwrite each
 * other's entries.
 */
package com.transsion.magazineservice.creative.reserve.v2;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.transsion.lockscreen.wps.online.bean.OnlineWp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import prefs.PreferenceStore;

/**
 * The reserve: per source, the ids of the last wallpapers saved for it (at most MAX_PER_SOURCE,
 * newest first), kept in preferences. Their images are not deleted and they do not expire.
 */
public final class ReserveWpManager {
    private static final String KEY = "mgz_reserve_wps";
    /**
     * Per-source limit; ids past it are dropped from the old end when new ones are added.
     */
    private static final int MAX_PER_SOURCE = 10;
    private static final ReserveWpManager INSTANCE = new ReserveWpManager();

    private ReserveWpManager() {
    }

    public static ReserveWpManager getInstance() {
        return INSTANCE;
    }

    public synchronized Map<String, List<String>> getWpMap() {
        String raw = PreferenceStore.getInstance().getString(KEY, "");
        // A missing, empty or unparsable preference yields an empty mutable map, so callers never
        // get null.
        if (TextUtils.isEmpty(raw)) {
            return new HashMap<>();
        }
        try {
            Map<String, List<String>> map = JSON.parseObject(raw, new TypeReference<HashMap<String, List<String>>>() {
            });
            return map == null ? new HashMap<>() : map;
        } catch (RuntimeException e) {
            return new HashMap<>();
        }
    }

    public synchronized void addWps(List<OnlineWp> wps) {
        Map<String, List<String>> map = getWpMap();
        // Walks backwards so each id inserted at the front leaves the first of wps first: wps [a,
        // b, c] on stored [x] gives [a, b, c, x].
        for (int i = wps.size() - 1; i >= 0; i--) {
            OnlineWp wp = wps.get(i);
            if (wp.source == null || wp.getId() == null) {
                continue;
            }
            List<String> ids = map.computeIfAbsent(wp.source, s -> new ArrayList<>());
            // Removing before re-adding moves a repeated id to the front instead of listing it
            // twice.
            ids.remove(wp.getId());
            ids.add(0, wp.getId());
            // Trims from the end: with 10 stored and one new id, the oldest (11th) is removed.
            while (ids.size() > MAX_PER_SOURCE) {
                ids.remove(ids.size() - 1);
            }
        }
        PreferenceStore.getInstance().putString(KEY, JSON.toJSONString(map));
    }

    public List<String> getWpIds(String source) {
        List<String> ids = getWpMap().get(source);
        // An unknown source gets a fresh empty list; changes to a returned list are not saved.
        return ids == null ? new ArrayList<>() : ids;
    }
}
