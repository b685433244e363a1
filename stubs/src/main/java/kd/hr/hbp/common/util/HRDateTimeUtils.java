/*
 * Stand-in for the HR platform's date-time parsing: reads a date written in one of the usual
 * forms (date, date and minutes, date and seconds, with milliseconds; '-' or '/' between the date
 * parts) and fails with a ParseException for anything else.
 */
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class HRDateTimeUtils {

    private static final String[] PATTERNS = {
        "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
        "yyyy/MM/dd HH:mm:ss.SSS", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm", "yyyy/MM/dd"
    };

    private HRDateTimeUtils() {
    }

    public static Date parseDate(String text) throws ParseException {
        if (text == null) {
            throw new ParseException("no date text", 0);
        }
        String trimmed = text.trim();
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(trimmed, position);
            if (date != null && position.getIndex() == trimmed.length()) {
                return date;
            }
        }
        throw new ParseException("unparseable date: \"" + text + "\"", 0);
    }
}
