/*
 * Stand-in for a transaction handle. The stand-in's stores write at once, so a handle frames the
 * work without undoing it; it only records whether it was marked for rollback and closed.
 */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    private boolean rollback;
    private boolean closed;

    TXHandle() {
    }

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
