/*
 * Stand-in for the HR base library's value conversion: turns a loosely typed value, such as a
 * schedule task parameter, into a long.
 */
package kd.hdtc.hrdbs.common.util;

import java.math.BigDecimal;

public final class ConvertUtils {

    private ConvertUtils() {
    }

    /** Null and blank text give 0; numbers give their long value; text is parsed as a number. */
    public static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return 0L;
        }
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return new BigDecimal(text).longValue();
        }
    }
}
