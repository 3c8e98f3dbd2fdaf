package com.transsion.lockscreen.wps.online.bean;

import java.io.File;

import app.AppContextHolder;

/** Where the app keeps what it downloaded for the magazine, one folder per source. */
public final class OnlineWpsPath {
    private OnlineWpsPath() {
    }

    /** The root folder, ending with a separator. */
    public static String getSourceRootPath() {
        return AppContextHolder.getContext().getFilesDir().getAbsolutePath() + File.separator + "online_wps" + File.separator;
    }
}
