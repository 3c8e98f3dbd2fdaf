package com.transsion.lockscreen.wps.online.bean;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Reads the wallpaper lists that OnlineWpsPath saves. */
public final class OnlineWpsParser {
    private OnlineWpsParser() {
    }

    /** The source's saved list; throws when it was never saved or cannot be read. */
    public static List<OnlineWp> loadOnlineWps(String source) throws IOException {
        File file = new File(OnlineWpsPath.getSourcePath(source), OnlineWpsPath.LIST_FILE);
        return parseOnlineWps(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /** An empty list for empty or broken JSON. */
    public static List<OnlineWp> parseOnlineWps(String json) {
        if (json == null || json.isEmpty()) {
            return new ArrayList<>();
        }
        try {
            List<OnlineWp> list = JSON.parseArray(json, OnlineWp.class);
            return list == null ? new ArrayList<>() : list;
        } catch (RuntimeException e) {
            return new ArrayList<>();
        }
    }
}
