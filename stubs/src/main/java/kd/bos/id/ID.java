/*
 * Stand-in for the platform's id generator: every id comes from the one counter of standin.Ids,
 * text ids in its base-36 form.
 */
package kd.bos.id;

import standin.Ids;

public class ID {

    private ID() {
    }

    public static long genLongId() {
        return Ids.nextLong();
    }

    public static long[] genLongIds(int count) {
        return Ids.nextLongs(count);
    }

    public static String genStringId() {
        return Ids.nextString();
    }

    public static String[] genStringIds(int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Ids.nextString();
        }
        return ids;
    }

    /** Text form of a long id, the same form as genStringId gives. */
    public static String toStringId(Long id) {
        return id == null ? null : Long.toString(id, 36).toUpperCase();
    }
}
