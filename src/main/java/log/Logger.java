/*
 * Sends every message to android.util.Log under the caller's tag with "Mgz." put in front, so the
 * tag "ActivityStarter" logs as "Mgz.ActivityStarter". Debug and block output depend on one
 * volatile switch. Verbose output also needs the system's loggable setting. Info, warning and
 * error output always goes out. Span pairs startSpan with endSpan to time a stretch of work in
 * elapsed milliseconds.
 */
package log;

import android.os.SystemClock;
import android.util.Log;

/**
 * The app's one logger, writing to android.util.Log. The short and long names (d/debug, e/error,
 * warn/warning, isDebug/isDebugEnabled...) are the same calls under the names the files use.
 * Block forms (detail, details, dump, logBlock, debugMulti, debugLines) log a title and each part
 * on its own line.
 */
public final class Logger {
    private static final String PREFIX = "Mgz.";
    /**
     * Starts true and gates d, details and their aliases; i, warn and e never check it.
     */
    private static volatile boolean enabled = true;

    private Logger() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Reports the same switch as isEnabled, so turning the logger off also makes callers see debug
     * as off.
     */
    public static boolean isDebug() {
        return enabled;
    }

    public static boolean isDebugEnabled() {
        return enabled;
    }

    public static boolean isVerboseEnabled() {
        // isLoggable is asked about the tag "Mgz." itself, not PREFIX plus the caller's tag, so a
        // single system setting turns verbose output on or off for every tag.
        return enabled && Log.isLoggable(PREFIX, Log.VERBOSE);
    }

    public static void verbose(String tag, String msg) {
        if (isVerboseEnabled()) {
            // String.valueOf turns a null message into "null", so Log always receives text.
            Log.v(PREFIX + tag, String.valueOf(msg));
        }
    }

    public static void d(String tag, String msg) {
        if (enabled) {
            Log.d(PREFIX + tag, String.valueOf(msg));
        }
    }

    public static void debug(String tag, String msg) {
        d(tag, msg);
    }

    public static void log(String tag, String msg) {
        d(tag, msg);
    }

    public static void i(String tag, String msg) {
        // Unlike d, this is not gated by enabled.
        Log.i(PREFIX + tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(PREFIX + tag, String.valueOf(msg));
    }

    public static void warning(String tag, String msg) {
        warn(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(PREFIX + tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        e(tag, msg);
    }

    public static void detail(String tag, String title, String... lines) {
        details(tag, title, lines);
    }

    public static void details(String tag, String title, String... lines) {
        if (!enabled) {
            return;
        }
        // A null title becomes "null". Each line is appended after a newline and four spaces, so
        // details(tag, "Req", "a", "b") logs "Req\n    a\n    b" as one entry.
        StringBuilder sb = new StringBuilder(String.valueOf(title));
        for (String line : lines) {
            sb.append("\n    ").append(line);
        }
        Log.d(PREFIX + tag, sb.toString());
    }

    public static void dump(String tag, String title, String... lines) {
        details(tag, title, lines);
    }

    public static void logBlock(String tag, String title, String... lines) {
        details(tag, title, lines);
    }

    public static void debugMulti(String tag, String title, String... lines) {
        details(tag, title, lines);
    }

    public static void debugLines(String tag, String title, String... lines) {
        details(tag, title, lines);
    }

    public static Span startSpan(String name) {
        // elapsedRealtime counts from boot and keeps counting in deep sleep, so changes to the
        // wall clock do not skew the measured time.
        return new Span(name, SystemClock.elapsedRealtime());
    }

    public static void endSpan(Span span) {
        // A null span is ignored. The result goes through d under "Mgz.Span", so it is dropped
        // when logging is off; a start at 1000 and an end at 1250 logs "load took 250 ms".
        if (span != null) {
            d("Span", span.name + " took " + (SystemClock.elapsedRealtime() - span.start) + " ms");
        }
    }

    /** A named start time; endSpan logs how long it ran. */
    public static final class Span {
        /**
         * Package-private so that endSpan can read the name and start time.
         */
        final String name;
        final long start;

        Span(String name, long start) {
            this.name = name;
            this.start = start;
        }
    }
}
