/* Stand-in for the kd.bos host platform: a transaction scope; the in-memory store has no rollback, so a mark is only kept. */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
    }
}
