package util;

/** A server version text as a number: its digits ("1.2.3" gives 123), 0 when it has none. */
public final class VersionParser {
    private VersionParser() {
    }

    public static long parse(String version) {
        if (version == null) {
            return 0;
        }
        String digits = version.replaceAll("\\D", "");
        if (digits.isEmpty()) {
            return 0;
        }
        try {
            return Long.parseLong(digits);
        } catch (NumberFormatException e) {
            return Long.MAX_VALUE;
        }
    }
}
