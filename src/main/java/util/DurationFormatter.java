package util;

/** A duration as "1h 2m 3s". */
public final class DurationFormatter {
    private DurationFormatter() {
    }

    public static String format(long millis) {
        long s = millis / 1000;
        return (s / 3600) + "h " + (s % 3600 / 60) + "m " + (s % 60) + "s";
    }
}
