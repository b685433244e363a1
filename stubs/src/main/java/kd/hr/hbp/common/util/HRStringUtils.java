/*
 * Stand-in for the HR platform's string helpers: null-safe emptiness, blankness and equality.
 */
package kd.hr.hbp.common.util;

import kd.hdtc.hrdbs.common.util.StringUtils;

public final class HRStringUtils {

    private HRStringUtils() {
    }

    public static boolean equals(String a, String b) {
        return StringUtils.equals(a, b);
    }

    public static boolean isEmpty(String text) {
        return StringUtils.isEmpty(text);
    }

    public static boolean isNotEmpty(String text) {
        return StringUtils.isNotEmpty(text);
    }

    public static boolean isBlank(String text) {
        return StringUtils.isBlank(text);
    }
}
