package header;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.Response;

import prefs.PreferenceStore;

/**
 * Watches the server's change headers (X-Config-Md5, x-ribbonSwitch) on every reply and tells the
 * listener when one carries a value other than the last one seen, which is kept across starts.
 */
public class HeaderChangeInterceptor implements Interceptor {
    private static final List<String> WATCHED = Arrays.asList("X-Config-Md5", "x-ribbonSwitch");
    private static final String PREF_PREFIX = "last_header_";

    public interface Listener {
        void onChanged(String key, String value);
    }

    private final Listener listener;

    public HeaderChangeInterceptor(Listener listener) {
        this.listener = listener;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        for (String key : WATCHED) {
            String value = response.header(key);
            if (value == null || value.isEmpty()) {
                continue;
            }
            boolean changed;
            synchronized (this) {
                String last = PreferenceStore.getInstance().getString(PREF_PREFIX + key, "");
                changed = !value.equals(last);
                if (changed) {
                    PreferenceStore.getInstance().putString(PREF_PREFIX + key, value);
                }
            }
            if (changed) {
                listener.onChanged(key, value);
            }
        }
        return response;
    }
}
