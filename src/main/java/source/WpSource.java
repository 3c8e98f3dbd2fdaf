package source;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

/**
 * The key/value store that the app shares with the lockscreen plug-in. It asks the app's
 * WpSourceProvider, so the plug-in, which runs in the lockscreen's process, sees the same values
 * as the app: they live in the app's preference file (prefs.PreferenceStore).
 */
public class WpSource {
    private final ContentResolver resolver;

    WpSource(Context context) {
        resolver = context.getContentResolver();
    }

    /** Like getBoolean, but throws when the app's store cannot be reached. */
    public boolean queryBoolean(String key, boolean def) {
        Bundle result = call(WpSourceProvider.METHOD_GET, key, WpSourceProvider.typed(def));
        if (result == null) {
            throw new IllegalStateException("wallpaper source unavailable: " + key);
        }
        return result.getBoolean(WpSourceProvider.KEY_VALUE, def);
    }

    public boolean getBoolean(String key, boolean def) {
        try {
            return queryBoolean(key, def);
        } catch (RuntimeException e) {
            return def;
        }
    }

    public int getInt(String key, int def) {
        Bundle result = call(WpSourceProvider.METHOD_GET, key, WpSourceProvider.typed(def));
        return result == null ? def : result.getInt(WpSourceProvider.KEY_VALUE, def);
    }

    public long getLong(String key, long def) {
        Bundle result = call(WpSourceProvider.METHOD_GET, key, WpSourceProvider.typed(def));
        return result == null ? def : result.getLong(WpSourceProvider.KEY_VALUE, def);
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String def) {
        Bundle result = call(WpSourceProvider.METHOD_GET, key, WpSourceProvider.typed(def));
        return result == null ? def : result.getString(WpSourceProvider.KEY_VALUE, def);
    }

    public void putBoolean(String key, boolean value) {
        call(WpSourceProvider.METHOD_PUT, key, WpSourceProvider.typed(value));
    }

    public void putInt(String key, int value) {
        call(WpSourceProvider.METHOD_PUT, key, WpSourceProvider.typed(value));
    }

    public void putLong(String key, long value) {
        call(WpSourceProvider.METHOD_PUT, key, WpSourceProvider.typed(value));
    }

    public void putString(String key, String value) {
        call(WpSourceProvider.METHOD_PUT, key, WpSourceProvider.typed(value));
    }

    /** Calls back on the main thread with the key of each value that changes from now on. */
    public void addListener(Consumer<String> listener) {
        resolver.registerContentObserver(WpSourceProvider.CONTENT_URI, true,
                new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        if (uri != null && uri.getPathSegments().size() > 0) {
                            listener.accept(uri.getLastPathSegment());
                        }
                    }
                });
        // The provider reports changes once it runs: make sure it does.
        call(WpSourceProvider.METHOD_GET, "", WpSourceProvider.typed((String) null));
    }

    private Bundle call(String method, String key, Bundle extras) {
        try {
            return resolver.call(WpSourceProvider.CONTENT_URI, method, key, extras);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
