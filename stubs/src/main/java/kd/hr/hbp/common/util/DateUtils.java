/*
 * Stand-in for the HR platform's date helper: text to date by one of the platform date patterns.
 */
package kd.hr.hbp.common.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateUtils {

    private DateUtils() {
    }

    /** The whole text must match the pattern; otherwise (or for null) the answer is null. */
    public static Date stringToDate(String text, DatePattern pattern) {
        if (text == null || pattern == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern.getValue());
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(text.trim(), position);
        return position.getIndex() == text.trim().length() ? date : null;
    }
}
