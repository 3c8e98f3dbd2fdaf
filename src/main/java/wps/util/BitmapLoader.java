package wps.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.InputStream;

import log.Logger;

/**
 * Decodes wallpaper images from a file path or from a content uri (the form in which the app
 * hands its files to the lockscreen).
 */
public final class BitmapLoader {
    private static final String TAG = "BitmapLoader";

    private BitmapLoader() {
    }

    public static BitmapFactory.Options createOptions() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return options;
    }

    public static boolean isUri(String path) {
        return path != null && (path.startsWith("content://") || path.startsWith("file://"));
    }

    /** Existence checks are always made here; a build that cannot read the files would skip them. */
    public static boolean skipChecks() {
        return false;
    }

    /** Only paths that name something can be checked. */
    public static boolean needsCheck(String path) {
        return !TextUtils.isEmpty(path);
    }

    public static boolean exists(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        if (!isUri(path)) {
            return new File(path).isFile();
        }
        try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(path))) {
            return in != null;
        } catch (Exception e) {
            return false;
        }
    }

    /** Null when the image is missing or cannot be decoded. */
    public static Bitmap decode(Context context, String path, BitmapFactory.Options options) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        try {
            if (!isUri(path)) {
                return BitmapFactory.decodeFile(path, options);
            }
            try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(path))) {
                return in == null ? null : BitmapFactory.decodeStream(in, null, options);
            }
        } catch (Exception | OutOfMemoryError e) {
            Logger.e(TAG, "decode " + path + " failed: " + e);
            return null;
        }
    }
}
