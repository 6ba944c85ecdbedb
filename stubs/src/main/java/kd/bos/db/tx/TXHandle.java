// Stand-in for the host platform's transaction handle: markRollback puts the store back on close.
package kd.bos.db.tx;

import kd.bos.orm.query.DataStore;

public class TXHandle implements AutoCloseable {
    private final Object snapshot = DataStore.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            DataStore.restore(snapshot);
        }
    }
}
