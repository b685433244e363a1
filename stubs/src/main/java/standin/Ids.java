/*
 * Stand-in machinery, not part of the platform: the one id counter behind every id the stand-in hands
 * out (ID, DB.genLongId(s), ORM, new records). It starts from the clock and never goes below an id
 * already stored, so ids stay unique across runs on the same platform home.
 */
package standin;

import java.util.concurrent.atomic.AtomicLong;

public final class Ids {

    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() * 1000L);

    private Ids() {
    }

    public static long nextLong() {
        return NEXT.incrementAndGet();
    }

    public static long[] nextLongs(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = nextLong();
        }
        return ids;
    }

    public static String nextString() {
        return Long.toString(nextLong(), 36).toUpperCase();
    }

    /** Keeps the counter above an id read from stored data. */
    public static void seen(long id) {
        NEXT.accumulateAndGet(id, Math::max);
    }
}
