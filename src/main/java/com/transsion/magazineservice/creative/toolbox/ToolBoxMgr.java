package com.transsion.magazineservice.creative.toolbox;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/** Records the user's like and hide choices (ToolboxUtil's stored sets). */
public class ToolBoxMgr {

    public synchronized void updateLikeCache(String source, String wpId, boolean like) {
        HashMap<String, Set<String>> ids = ToolboxUtil.loadLikeIds();
        if (update(ids, source, wpId, like)) {
            ToolboxUtil.saveLikeCacheToSp(ids);
        }
    }

    /** show false hides the wallpaper, show true shows it again. */
    public synchronized void updateHideCache(String source, String wpId, boolean show) {
        HashMap<String, Set<String>> ids = ToolboxUtil.loadHideIds();
        if (update(ids, source, wpId, !show)) {
            ToolboxUtil.saveHideCacheToSp(ids);
        }
    }

    private static boolean update(HashMap<String, Set<String>> ids, String source, String wpId, boolean member) {
        Set<String> set = ids.computeIfAbsent(source, s -> new HashSet<>());
        return member ? set.add(wpId) : set.remove(wpId);
    }
}
