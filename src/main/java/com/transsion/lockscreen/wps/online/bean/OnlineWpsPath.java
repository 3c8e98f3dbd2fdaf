package com.transsion.lockscreen.wps.online.bean;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.AppContextHolder;
import log.Logger;

/**
 * Where the app keeps what it downloaded for the magazine: one folder per source under the root,
 * holding the images (named by their md5) and the source's list (LIST_FILE).
 */
public final class OnlineWpsPath {
    public static final String LIST_FILE = "online_wps.json";
    private static final String TAG = "OnlineWpsPath";

    private OnlineWpsPath() {
    }

    /** The root folder, ending with a separator. */
    public static String getSourceRootPath() {
        return AppContextHolder.getContext().getFilesDir().getAbsolutePath() + File.separator + "online_wps" + File.separator;
    }

    public static String getSourcePath(String source) {
        return getSourceRootPath() + source + File.separator;
    }

    public static String getOnlineImgFilePath(String md5, String source) {
        return getSourcePath(source) + md5;
    }

    /** Writes the source's list, then runs done (also when the write failed). */
    public static void saveOnlineContent(List<OnlineWp> wps, String source, Runnable done) {
        File dir = new File(getSourcePath(source));
        if (dir.isDirectory() || dir.mkdirs()) {
            File tmp = new File(dir, LIST_FILE + ".tmp");
            try (OutputStream out = new FileOutputStream(tmp)) {
                out.write(JSON.toJSONString(wps).getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                Logger.e(TAG, "save " + source + " failed: " + e);
            }
            if (!tmp.renameTo(new File(dir, LIST_FILE))) {
                Logger.e(TAG, "save " + source + " failed: rename");
            }
        }
        if (done != null) {
            done.run();
        }
    }

    /**
     * Deletes the images in the source's folder that neither its list nor the reserve still
     * names; true when one was deleted.
     */
    public static boolean rmOffLineWps(List<OnlineWp> wps, String source, Map<String, List<String>> reserveWpMap) {
        File dir = new File(getSourcePath(source));
        File[] files = dir.listFiles();
        // A folder without a saved list is no source's (the widget icons live beside them).
        if (files == null || !new File(dir, LIST_FILE).isFile()) {
            return false;
        }
        Set<String> keep = new HashSet<>();
        keep.add(LIST_FILE);
        for (OnlineWp wp : wps) {
            if (wp.img_md5 != null) {
                keep.add(wp.img_md5);
            }
        }
        List<String> reserved = reserveWpMap == null ? null : reserveWpMap.get(source);
        if (reserved != null) {
            keep.addAll(reserved);
        }
        boolean deleted = false;
        for (File file : files) {
            if (file.isFile() && !keep.contains(file.getName()) && file.delete()) {
                Logger.d(TAG, "deleted offline " + file);
                deleted = true;
            }
        }
        return deleted;
    }
}
