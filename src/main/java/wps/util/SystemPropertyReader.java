package wps.util;

import java.lang.reflect.Method;

/**
 * Reads Android system properties (android.os.SystemProperties, set with setprop); a key the
 * system does not have is looked up among the JVM's properties (-Dkey=value where the app runs on
 * a JVM, as under the tests and Launch), else the default.
 */
public final class SystemPropertyReader {
    private SystemPropertyReader() {
    }

    public static String getProperty(String key, String def) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            String value = (String) get.invoke(null, key, "");
            if (value != null && !value.isEmpty()) {
                return value;
            }
        } catch (Exception e) {
            // no Android system properties here
        }
        return System.getProperty(key, def);
    }

    public static boolean getBoolean(String key, boolean def) {
        String value = getProperty(key, null);
        if (value == null) {
            return def;
        }
        if ("1".equals(value) || "true".equalsIgnoreCase(value)) {
            return true;
        }
        if ("0".equals(value) || "false".equalsIgnoreCase(value)) {
            return false;
        }
        return def;
    }
}
