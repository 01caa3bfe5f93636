/* Stand-in for the sibling module hsbp: date formatting. */
package kd.swc.hsbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class SWCDateTimeUtils {

    private static final String DATE_PATTERN = "yyyy-MM-dd";

    private SWCDateTimeUtils() {
    }

    /** The date as yyyy-MM-dd; null gives null. */
    public static String formatDate(Date date) {
        return format(date, DATE_PATTERN);
    }

    /** The date in a SimpleDateFormat pattern; null gives null. */
    public static String format(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(pattern).format(date);
    }
}
