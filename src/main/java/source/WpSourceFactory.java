package source;

import android.content.Context;

/** Hands out the shared key/value store. */
public final class WpSourceFactory {
    private WpSourceFactory() {
    }

    public static WpSource get(Context context) {
        return new WpSource(context);
    }
}
