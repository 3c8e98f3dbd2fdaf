package com.transsion.jsonMapping;

import android.content.Context;

import app.AppContextHolder;

/** The mapping part's start: it keeps the application context its requests use. */
public final class MappingSdk {
    private static volatile Context context;

    private MappingSdk() {
    }

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static Context getContext() {
        return context != null ? context : AppContextHolder.getContext();
    }
}
