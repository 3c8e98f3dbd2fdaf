package boot;

import log.Logger;

/** The first step of the app's start: an uncaught exception is logged before the process ends. */
public final class EarlyInit {
    private static boolean done;

    private EarlyInit() {
    }

    public static synchronized void init() {
        if (done) {
            return;
        }
        done = true;
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            Logger.e("Crash", thread.getName() + ": " + android.util.Log.getStackTraceString(e));
            if (previous != null) {
                previous.uncaughtException(thread, e);
            }
        });
    }
}
