/*
 * Stores each domain list as a JSON array string under a preference key and parses it back into a
 * list of strings. saveList takes a Context but writes through the shared PreferenceStore, the
 * same store that getList reads without one.
 */
package store;

import android.content.Context;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import prefs.PreferenceStore;

/** The server's domain white and black lists, kept in preferences. */
public final class DomainListStore {
    private DomainListStore() {
    }

    /** A null list leaves the stored one. */
    public static void saveList(Context context, String key, List<String> domains) {
        if (domains != null) {
            PreferenceStore.getInstance().putString(key, JSON.toJSONString(domains));
        }
    }

    public static List<String> getList(String key) {
        String raw = PreferenceStore.getInstance().getString(key, "");
        // A key that was never saved reads as the default, so the caller gets an empty, modifiable
        // list.
        if (raw.isEmpty()) {
            return new ArrayList<>();
        }
        try {
            List<String> list = JSON.parseArray(raw, String.class);
            // A null parse result becomes an empty list too, so callers never get null.
            return list == null ? new ArrayList<>() : list;
        } catch (RuntimeException e) {
            return new ArrayList<>();
        }
    }
}
