/*
 * Stand-in for the HR base library's array helper: null-or-empty tests on arrays of data objects.
 */
package kd.hdtc.hrdbs.common.util;

public final class HDTCArrayUtils {

    private HDTCArrayUtils() {
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isNotEmpty(Object[] array) {
        return !isEmpty(array);
    }
}
