package com.transsion.jsonMapping.utils;

import log.Logger;

/** The mapping part's log, under the tag "MappingSdk". */
public final class MappingLog {
    private static final String TAG = "MappingSdk";

    private MappingLog() {
    }

    public static void d(String msg) {
        Logger.d(TAG, msg);
    }

    public static void e(String msg) {
        Logger.e(TAG, msg);
    }
}
