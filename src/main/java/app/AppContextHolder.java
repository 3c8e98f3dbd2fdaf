package app;

import android.app.Application;
import android.content.Context;

/**
 * Holds the application context from MsApp.onCreate on, for code that has no context of its own.
 */
public final class AppContextHolder {
    private static volatile Context context;

    private AppContextHolder() {
    }

    public static void init(Application application) {
        context = application.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
