// Stands in for the host platform: removes rows from the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.MemoryStore;

/**
 * Counts only ids found in the store; the filter form deletes each matching row by its id.
 */
public final class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    public static int delete(MainEntityType type, Object[] pks) {
        int count = 0;
        for (Object pk : pks) {
            count += MemoryStore.delete(type.getName(), pk) ? 1 : 0;
        }
        return count;
    }

    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (DynamicObject row : MemoryStore.find(entityName, filters)) {
            count += MemoryStore.delete(entityName, row.getPkValue()) ? 1 : 0;
        }
        return count;
    }
}
