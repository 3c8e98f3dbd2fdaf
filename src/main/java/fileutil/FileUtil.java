package fileutil;

import java.io.File;

public final class FileUtil {
    private FileUtil() {
    }

    /** Makes the folder and its parents when missing; true when it exists afterwards. */
    public static boolean ensureDir(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }
}
