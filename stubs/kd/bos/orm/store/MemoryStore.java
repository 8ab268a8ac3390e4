// Stands in for the host platform: the one in-memory data store, entity name -> rows.
package kd.bos.orm.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class MemoryStore {

    private static Map<String, Map<Object, DynamicObject>> entities = new LinkedHashMap<>();
    private static final AtomicLong SEQ = new AtomicLong(1_000_000L);

    private MemoryStore() {
    }

    public static synchronized void clear() {
        entities = new LinkedHashMap<>();
    }

    public static synchronized Collection<String> entityNames() {
        return new ArrayList<>(entities.keySet());
    }

    /** The stored rows of an entity, as copies. */
    public static synchronized List<DynamicObject> rows(String entity) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : table(entity).values()) {
            rows.add(row.copy());
        }
        return rows;
    }

    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : table(entity).values()) {
            if (QFilter.testAll(filters, row)) {
                rows.add(row.copy());
            }
        }
        return rows;
    }

    public static synchronized DynamicObject get(String entity, Object pk) {
        DynamicObject row = table(entity).get(key(pk));
        return row == null ? null : row.copy();
    }

    /** Writes a copy of the row; a row, or an entry row, without id gets a new one. */
    public static synchronized Object save(String entity, DynamicObject row) {
        assignIds(row);
        table(entity).put(key(row.getPkValue()), row.copy());
        return row.getPkValue();
    }

    /** Gives a new row, and each of its entry rows, an id where it has none. */
    public static void assignIds(DynamicObject row) {
        assignId(row);
        for (Object v : row.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(MemoryStore::assignId);
            }
        }
    }

    private static void assignId(DynamicObject row) {
        Object key = key(row.getPkValue());
        if (key == null) {
            row.set("id", newId());
        } else if (key instanceof Long) {
            // The ids of a world that is loaded again stay taken.
            SEQ.accumulateAndGet((Long) key, Math::max);
        }
    }

    public static synchronized boolean delete(String entity, Object pk) {
        return table(entity).remove(key(pk)) != null;
    }

    public static long newId() {
        return SEQ.incrementAndGet();
    }

    public static synchronized Object snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Map<Object, DynamicObject>> e : entities.entrySet()) {
            Map<Object, DynamicObject> rows = new LinkedHashMap<>();
            e.getValue().forEach((k, v) -> rows.put(k, v.copy()));
            copy.put(e.getKey(), rows);
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        entities = (Map<String, Map<Object, DynamicObject>>) snapshot;
    }

    /** Ids are kept as Long where they are numbers, so 5, 5L and "5" find the same row. */
    public static Object key(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            long v = ((Number) pk).longValue();
            return v == 0 ? null : v;
        }
        if (pk instanceof String) {
            String s = ((String) pk).trim();
            if (s.isEmpty()) {
                return null;
            }
            return s.matches("-?\\d+") ? (Object) Long.valueOf(s) : s;
        }
        return pk;
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return entities.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }
}
