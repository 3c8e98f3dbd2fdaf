package source;

import android.content.Context;

/** Hands out the shared key/value store; the four names are the ones the callers use. */
public final class WpSourceFactory {
    private WpSourceFactory() {
    }

    public static WpSource get(Context context) {
        return new WpSource(context);
    }

    public static WpSource getPrefs(Context context) {
        return get(context);
    }

    public static WpSource getSource(Context context) {
        return get(context);
    }

    public static WpSource createSource(Context context) {
        return get(context);
    }
}
