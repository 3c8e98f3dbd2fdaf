package wplist;

import com.transsion.lockscreen.common.bean.MgzWallpaper;
import com.transsion.lockscreen.wps.builtin.bean.BuiltinWp;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.AppContextHolder;

/**
 * The built-in wallpapers: the image files in the folder builtin_wps of the files folder, each a
 * BuiltinWp whose id is its file name without the extension. The first one by name is the
 * magazine's default wallpaper. The app lists the same folder (builtin.BuiltinWpLoader).
 */
public final class WallpaperListHelper {
    public static final String BUILTIN_DIR = "builtin_wps";

    private WallpaperListHelper() {
    }

    public static File getBuiltinDir() {
        return new File(AppContextHolder.getContext().getFilesDir(), BUILTIN_DIR);
    }

    /** Fills an empty list; userRefresh reads the folder again even when the list is filled. */
    @SuppressWarnings("unchecked")
    public static void refresh(List wallpapers, boolean userRefresh) {
        if (!userRefresh && !wallpapers.isEmpty()) {
            return;
        }
        wallpapers.clear();
        wallpapers.addAll(loadBuiltins());
    }

    public static List<BuiltinWp> loadBuiltins() {
        List<BuiltinWp> list = new ArrayList<>();
        File[] files = getBuiltinDir().listFiles(File::isFile);
        if (files == null) {
            return list;
        }
        Arrays.sort(files);
        for (File file : files) {
            BuiltinWp wp = new BuiltinWp();
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            wp.wid = dot > 0 ? name.substring(0, dot) : name;
            wp.wallpaperPath = file.getAbsolutePath();
            wp.type = MgzWallpaper.TYPE_BUILTIN;
            list.add(wp);
        }
        return list;
    }

    /** The default wallpaper's path, or null when none ships. */
    public static String getDefaultPath() {
        List<BuiltinWp> builtins = loadBuiltins();
        return builtins.isEmpty() ? null : builtins.get(0).wallpaperPath;
    }
}
