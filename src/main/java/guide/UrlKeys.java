package guide;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The key under which a page's web cache entry is kept: the page address with its source
 * parameters, URL-encoded, so the preloading side and the side that opens the page derive the
 * same key from the same address.
 */
public final class UrlKeys {
    private UrlKeys() {
    }

    /** "" for a null address. */
    public static String keyOf(String url) {
        if (url == null) {
            return "";
        }
        try {
            return URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return url;
        }
    }
}
