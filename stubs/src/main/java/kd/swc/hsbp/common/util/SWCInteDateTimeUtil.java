/* Stand-in for the sibling module hsbp: formats a date in the display format of an entity's date field. */
package kd.swc.hsbp.common.util;

import java.util.Date;

public final class SWCInteDateTimeUtil {

    private SWCInteDateTimeUtil() {
    }

    /**
     * Formats the date as the given date field displays it. The stand-in metadata knows one display
     * format for date fields (yyyy-MM-dd), so every date field shows that way.
     */
    public static String formatDate(String entityNumber, String fieldKey, Date date) {
        return SWCDateTimeUtils.formatDate(date);
    }
}
