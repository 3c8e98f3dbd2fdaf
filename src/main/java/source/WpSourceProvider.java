package source;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;

import com.alibaba.fastjson.JSON;
import com.transsion.lockscreen.widget.LeftSlidWidgetMgr;
import com.transsion.lockscreen.widget.WidgetBeanParser;
import com.transsion.lockscreen.wps.online.bean.OnlineWp;
import com.transsion.magazineservice.creative.CreativeMgr;
import com.transsion.magazineservice.creative.CreativeUtil;
import com.transsion.magazineservice.creative.OnlineSyncManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import guide.UrlKeys;
import prefs.PreferenceStore;
import webcache.WebPreCache;

/**
 * The app's side of what it shares with the lockscreen plug-in: the keys of its preference file
 * (get/put, with a change notification per key under CONTENT_URI/key), the widget list that
 * the lockscreen shows, and the online wallpapers that the cache shows (OnlineWpsParser's JSON).
 * The lockscreen's reports come back as calls named by the event: a shown wallpaper's pv
 * ("id_wp_pv") and an article to fetch ahead ("id_preload_html").
 */
public class WpSourceProvider extends ContentProvider {
    public static final String AUTHORITY = "com.transsion.magazineservice.hios.wpsource";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    public static final String METHOD_GET = "get";
    public static final String METHOD_PUT = "put";
    public static final String METHOD_WIDGETS = "widgets";
    public static final String METHOD_WALLPAPERS = "wallpapers";
    public static final String METHOD_WP_PV = "id_wp_pv";
    public static final String METHOD_PRELOAD_HTML = "id_preload_html";
    public static final String KEY_VALUE = "value";
    private static final String KEY_TYPE = "type";

    private SharedPreferences preferences;
    // Kept in a field: SharedPreferences holds its listeners weakly.
    private final SharedPreferences.OnSharedPreferenceChangeListener changeListener = (prefs, key) -> {
        if (key != null) {
            getContext().getContentResolver().notifyChange(CONTENT_URI.buildUpon().appendPath(key).build(), null);
        }
    };

    static Bundle typed(Object value) {
        Bundle bundle = new Bundle();
        if (value instanceof Boolean) {
            bundle.putString(KEY_TYPE, "boolean");
            bundle.putBoolean(KEY_VALUE, (Boolean) value);
        } else if (value instanceof Integer) {
            bundle.putString(KEY_TYPE, "int");
            bundle.putInt(KEY_VALUE, (Integer) value);
        } else if (value instanceof Long) {
            bundle.putString(KEY_TYPE, "long");
            bundle.putLong(KEY_VALUE, (Long) value);
        } else {
            bundle.putString(KEY_TYPE, "string");
            bundle.putString(KEY_VALUE, (String) value);
        }
        return bundle;
    }

    @Override
    public boolean onCreate() {
        preferences = getContext().getSharedPreferences(PreferenceStore.FILE_NAME, Context.MODE_PRIVATE);
        preferences.registerOnSharedPreferenceChangeListener(changeListener);
        return true;
    }

    @Override
    public Bundle call(String method, String key, Bundle extras) {
        if (METHOD_WIDGETS.equals(method)) {
            // The widgets of the lockscreen's ribbon: DownloadCallback publishes the "lockscreen"
            // list through setLeftSlidWidgets.
            Bundle result = new Bundle();
            result.putString(KEY_VALUE, WidgetBeanParser.INSTANCE.toJson(LeftSlidWidgetMgr.INSTANCE.getLeftSlidWidgets()));
            return result;
        }
        if (METHOD_WALLPAPERS.equals(method)) {
            Bundle result = new Bundle();
            result.putString(KEY_VALUE, JSON.toJSONString(shownWallpapers()));
            return result;
        }
        if (METHOD_WP_PV.equals(method) && extras != null) {
            CreativeMgr.getInstance().updatePv(extras.getString("meta_key_wp_source"), extras.getString("meta_key_wp_id"));
            return Bundle.EMPTY;
        }
        if (METHOD_PRELOAD_HTML.equals(method) && extras != null) {
            // As the magazine screen fetches its pages: the original link, keyed with the
            // parameters of its source, when the source asks for it.
            String url = extras.getString("meta_key_html_original_url");
            String source = extras.getString("meta_key_html_source");
            if (OnlineSyncManager.isNeedPreCacheWeb(source)) {
                WebPreCache.preCache(WebPreCache.createPreloadData(url, UrlKeys.keyOf(OnlineSyncManager.appendPreCacheUrl(url, source))));
            }
            return Bundle.EMPTY;
        }
        if (extras == null || key == null) {
            return null;
        }
        String type = extras.getString(KEY_TYPE, "string");
        if (METHOD_PUT.equals(method)) {
            SharedPreferences.Editor editor = preferences.edit();
            switch (type) {
                case "boolean":
                    editor.putBoolean(key, extras.getBoolean(KEY_VALUE));
                    break;
                case "int":
                    editor.putInt(key, extras.getInt(KEY_VALUE));
                    break;
                case "long":
                    editor.putLong(key, extras.getLong(KEY_VALUE));
                    break;
                default:
                    editor.putString(key, extras.getString(KEY_VALUE));
            }
            editor.apply();
            return Bundle.EMPTY;
        }
        if (!METHOD_GET.equals(method)) {
            return null;
        }
        Bundle result = new Bundle();
        if (!preferences.contains(key)) {
            return extras;
        }
        try {
            switch (type) {
                case "boolean":
                    result.putBoolean(KEY_VALUE, preferences.getBoolean(key, false));
                    break;
                case "int":
                    result.putInt(KEY_VALUE, preferences.getInt(key, 0));
                    break;
                case "long":
                    result.putLong(KEY_VALUE, preferences.getLong(key, 0L));
                    break;
                default:
                    result.putString(KEY_VALUE, preferences.getString(key, null));
            }
        } catch (ClassCastException e) {
            // Stored under another type: the caller's default answers.
            return extras;
        }
        return result;
    }

    /**
     * The online wallpapers that the cache holds for showing, as the wallpaper screen gets them
     * (normal, then the restricted and direct ones), less the moved, removed and hidden ones; copies,
     * their files handed on as content uris that the caller may read.
     */
    private List<OnlineWp> shownWallpapers() {
        CreativeMgr creatives = CreativeMgr.getInstance();
        creatives.loadCachedWps();
        Pair<List<OnlineWp>, List<OnlineWp>> data = creatives.obtainDataSync();
        List<OnlineWp> wallpapers = new ArrayList<>();
        for (List<OnlineWp> list : Arrays.asList(data.first, data.second)) {
            for (OnlineWp wp : list) {
                if (!wp.isBuiltInWp()) {
                    wallpapers.add((OnlineWp) wp.clone());
                }
            }
        }
        CreativeUtil.removeHiddenOrMoved(wallpapers, CreativeUtil.getRemoveConfig());
        String caller = getCallingPackage();
        CreativeUtil.updateWallpaperPaths(wallpapers, caller != null ? caller : getContext().getPackageName());
        return wallpapers;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
