// Stands in for the host platform: an open transaction; closing it after markRollback restores the store.
package kd.bos.db.tx;

import kd.bos.orm.store.MemoryStore;

public class TXHandle implements AutoCloseable {

    private final Object snapshot = MemoryStore.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            MemoryStore.restore(snapshot);
        }
    }
}
