/*
 * Stand-in for the platform's transaction entry: hands out a new handle for each independent
 * transaction (see TXHandle).
 */
package kd.bos.db.tx;

public final class TX {

    private TX() {
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
