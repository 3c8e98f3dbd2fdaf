package store;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Day stamps of the daily counters kept in the preferences ("<day>#<count>"). */
public final class DateUtils {
    private DateUtils() {
    }

    /** Today in the device's time zone, as yyyyMMdd (e.g. 20240131). */
    public static String today() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }
}
