/*
 * Stand-in for the HR base library's date-time helper: the current time, and formatting and
 * parsing with a pattern given by the caller.
 */
package kd.hdtc.hrdbs.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateTimeUtils {

    private DateTimeUtils() {
    }

    public static Date getNowDateTime() {
        return new Date();
    }

    /** Null date gives null. */
    public static String format(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(pattern).format(date);
    }

    /** Blank text gives null; text that does not match the pattern is an IllegalArgumentException. */
    public static Date parseDate(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        try {
            return format.parse(text.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("date '" + text + "' does not match the pattern " + pattern, e);
        }
    }
}
