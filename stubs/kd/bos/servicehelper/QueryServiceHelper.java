// Stands in for the host platform: queries on the store that give flat rows keyed by the selected names.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.MemoryStore;

public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    /** A field inside an entry gives one row per entry row, and the filters then test that entry row. */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        String[][] fields = parse(selectFields);
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject row : MemoryStore.rows(entityName)) {
            String entry = entryOf(row, fields);
            List<DynamicObject> views = new ArrayList<>();
            if (entry == null) {
                views.add(row);
            } else {
                for (DynamicObject entryRow : row.getDynamicObjectCollection(entry)) {
                    DynamicObject view = row.copy();
                    DynamicObjectCollection one = new DynamicObjectCollection();
                    one.add(entryRow);
                    view.set(entry, one);
                    views.add(view);
                }
            }
            for (DynamicObject view : views) {
                if (QFilter.testAll(filters, view)) {
                    DynamicObject flat = new DynamicObject(row.getDataEntityType());
                    for (String[] field : fields) {
                        Object v = view.get(field[0]);
                        flat.set(field[1], v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                    }
                    result.add(flat);
                }
            }
        }
        // orderBys is read as one field name, sorted ascending with nulls first and integer text
        // compared as numbers; the platform accepts a comma-separated list with asc or desc per
        // field, which this stub does not.
        if (orderBys != null && !orderBys.trim().isEmpty()) {
            String order = orderBys.trim();
            result.sort(Comparator.comparing(r -> r.getString(order),
                    Comparator.nullsFirst(Comparator.comparing(s -> s.matches("-?\\d+") ? String.format("%020d", Long.parseLong(s)) : s))));
        }
        return result;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, Object pk) {
        return MemoryStore.get(entityName, pk) != null;
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !MemoryStore.find(entityName, filters).isEmpty();
    }

    private static String[][] parse(String selectFields) {
        List<String[]> fields = new ArrayList<>();
        for (String part : selectFields.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (!words[0].isEmpty()) {
                fields.add(new String[]{words[0], words.length >= 3 && "as".equalsIgnoreCase(words[1]) ? words[2] : words[0]});
            }
        }
        return fields.toArray(new String[0][]);
    }

    private static String entryOf(DynamicObject row, String[][] fields) {
        for (String[] field : fields) {
            int dot = field[0].indexOf('.');
            if (dot > 0 && row.get(field[0].substring(0, dot)) instanceof DynamicObjectCollection) {
                return field[0].substring(0, dot);
            }
        }
        return null;
    }
}
