/*
 * Fills a caller's list with the built-in wallpapers in two steps. It first copies each asset
 * image that is missing from the shared folder, or every one when forced. It then reads the
 * folder's listing back through WallpaperListHelper and wraps each entry as an OnlineWp. A copy
 * that fails is logged and skipped, so the listing still runs.
 */
package builtin;

import android.content.Context;
import android.content.res.AssetManager;

import com.transsion.lockscreen.common.bean.MgzWallpaper;
import com.transsion.lockscreen.wps.builtin.bean.BuiltinWp;
import com.transsion.lockscreen.wps.online.bean.OnlineWp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import app.AppContextHolder;
import log.Logger;
import wplist.WallpaperListHelper;

/**
 * The built-in wallpapers: the image files of the one folder that the lockscreen reads as well
 * (WallpaperListHelper.getBuiltinDir(), files/builtin_wps/), with the lockscreen's ids, listed as
 * wallpapers of the source "builtin". Images shipped in the app's assets/builtin_wps/ are copied
 * there once (again when forced).
 */
public final class BuiltinWpLoader {
    public static final String SOURCE = "builtin";
    private static final String DIR = WallpaperListHelper.BUILTIN_DIR;

    private BuiltinWpLoader() {
    }

    public static void loadBuiltins(List<OnlineWp> out, boolean force) {
        Context context = AppContextHolder.getContext();
        AssetManager assets = context.getAssets();
        String[] names;
        try {
            names = assets.list(DIR);
        } catch (IOException e) {
            // An absent or unreadable asset folder means nothing is copied, but the listing below
            // still runs.
            names = null;
        }
        File dir = WallpaperListHelper.getBuiltinDir();
        // mkdirs creates the folder on the first run; if it cannot be created, the copy step is
        // skipped.
        if (names != null && (dir.isDirectory() || dir.mkdirs())) {
            for (String name : names) {
                File file = new File(dir, name);
                // Unless forced, a file already in place is kept, so each image is copied only
                // once.
                if (force || !file.isFile()) {
                    try (InputStream in = assets.open(DIR + "/" + name); OutputStream os = new FileOutputStream(file)) {
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            os.write(buf, 0, n);
                        }
                    } catch (IOException e) {
                        Logger.e("BuiltinWpLoader", "copy " + name + " failed: " + e);
                    }
                }
            }
        }
        // The entries come from WallpaperListHelper, not from the asset names, so this runs even
        // when the copy step did nothing.
        for (BuiltinWp builtin : WallpaperListHelper.loadBuiltins()) {
            OnlineWp wp = new OnlineWp();
            wp.type = MgzWallpaper.TYPE_BUILTIN;
            wp.source = SOURCE;
            // The builtin's own id becomes magazine_id, and type and source mark the entry as a
            // builtin.
            wp.magazine_id = builtin.getId();
            wp.wallpaperPath = builtin.wallpaperPath;
            out.add(wp);
        }
    }
}
