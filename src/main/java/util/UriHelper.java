package util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/** Content uris for the app's wallpaper files (the manifest's FileProvider), granted to a reader. */
public final class UriHelper {
    private UriHelper() {
    }

    public static String authority(Context context) {
        return context.getPackageName() + ".fileprovider";
    }

    /** "" when the file is outside the shared folders. */
    public static String toUriString(Context context, String path) {
        try {
            return FileProvider.getUriForFile(context, authority(context), new File(path)).toString();
        } catch (RuntimeException e) {
            return "";
        }
    }

    public static void grantUri(Context context, Uri uri, String pkg) {
        context.grantUriPermission(pkg, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
}
