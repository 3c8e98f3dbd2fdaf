package builtin;

import android.content.Context;
import android.content.res.AssetManager;

import com.transsion.lockscreen.common.bean.MgzWallpaper;
import com.transsion.lockscreen.wps.online.bean.OnlineWp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import app.AppContextHolder;
import log.Logger;

/**
 * The wallpapers shipped with the app (assets/builtin_wps/), copied once into files/builtin_wps/
 * (again when forced) and listed as wallpapers of the source "builtin".
 */
public final class BuiltinWpLoader {
    public static final String SOURCE = "builtin";
    private static final String DIR = "builtin_wps";

    private BuiltinWpLoader() {
    }

    public static void loadBuiltins(List<OnlineWp> out, boolean force) {
        Context context = AppContextHolder.getContext();
        AssetManager assets = context.getAssets();
        String[] names;
        try {
            names = assets.list(DIR);
        } catch (IOException e) {
            names = null;
        }
        if (names == null) {
            return;
        }
        File dir = new File(context.getFilesDir(), DIR);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return;
        }
        for (String name : names) {
            File file = new File(dir, name);
            if (force || !file.isFile()) {
                try (InputStream in = assets.open(DIR + "/" + name); OutputStream os = new FileOutputStream(file)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        os.write(buf, 0, n);
                    }
                } catch (IOException e) {
                    Logger.e("BuiltinWpLoader", "copy " + name + " failed: " + e);
                    continue;
                }
            }
            OnlineWp wp = new OnlineWp();
            wp.type = MgzWallpaper.TYPE_BUILTIN;
            wp.source = SOURCE;
            wp.magazine_id = SOURCE + "_" + name;
            wp.wallpaperPath = file.getAbsolutePath();
            out.add(wp);
        }
    }
}
