package prefs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Today's date as stored in preferences, e.g. "20240131". */
public final class DateFormatter {
    private DateFormatter() {
    }

    public static String today() {
        return new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new Date());
    }
}
