package wps.util;

import java.lang.reflect.Method;

/** Reads Android system properties (android.os.SystemProperties); the default when unreadable. */
public final class SystemPropertyReader {
    private SystemPropertyReader() {
    }

    public static String getProperty(String key, String def) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            String value = (String) get.invoke(null, key, def);
            return value == null || value.isEmpty() ? def : value;
        } catch (Exception e) {
            return def;
        }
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
