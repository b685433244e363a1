/*
 * Stand-in for the HR base library's object helper: an emptiness test for any value, the same as
 * the platform's (null, and text, collections, maps and arrays without content, are empty).
 */
package kd.hdtc.hrdbs.common.util;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    public static boolean isEmpty(Object value) {
        return kd.bos.dataentity.utils.ObjectUtils.isEmpty(value);
    }
}
