/*
 * Keeps a name-to-listener registry of state dumps in a concurrent map, and sends dump text to the
 * log under tags prefixed "Dump.".
 */
package com.transsion.magazineservice.dumper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import log.Logger;

/** Named state dumps: parts of the app register a listener that writes their state to the log. */
public final class Dumper {
    private static final Map<String, DumpListener> LISTENERS = new ConcurrentHashMap<>();

    private Dumper() {
    }

    public interface DumpListener {
        void onDump(String args);
    }

    public static void registerDump(String name, DumpListener listener) {
        // Registering a name again replaces the earlier listener; ConcurrentHashMap rejects a null
        // name or listener with NullPointerException.
        LISTENERS.put(name, listener);
    }

    public static void register(String name, DumpListener listener) {
        registerDump(name, listener);
    }

    public static final class DumpLog {
        private DumpLog() {
        }

        public static void log(String tag, String msg) {
            // Tag "Sync", for example, logs under "Dump.Sync".
            Logger.i("Dump." + tag, msg);
        }
    }

    public static final class DumpLogger {
        private DumpLogger() {
        }

        public static void debug(String tag, String msg) {
            DumpLog.log(tag, msg);
        }
    }
}
