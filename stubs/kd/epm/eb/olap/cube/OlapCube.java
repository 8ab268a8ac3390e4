// Stands in for the OLAP (cube) server: its cells are rows of the store entity "eb_olapcell",
// each with "model", "value" and one field per dimension number holding the member number.
package kd.epm.eb.olap.cube;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.MemoryStore;

public final class OlapCube {

    public static final String ENTITY = "eb_olapcell";

    private OlapCube() {
    }

    /** The sum of the cells that lie on every given member. */
    public static BigDecimal getValue(long modelId, Map<String, String> coordinate) {
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject cell : MemoryStore.find(ENTITY, filters(modelId, coordinate))) {
            sum = sum.add(cell.getBigDecimal("value"));
        }
        return sum;
    }

    /** Adds to the cell of exactly this coordinate, which is made when it is missing. */
    public static void addValue(long modelId, Map<String, String> coordinate, BigDecimal delta) {
        List<DynamicObject> cells = MemoryStore.find(ENTITY, filters(modelId, coordinate));
        cells.removeIf(cell -> cell.getValues().size() != coordinate.size() + 3);
        DynamicObject cell = cells.isEmpty() ? new DynamicObject(ENTITY) : cells.get(0);
        if (cells.isEmpty()) {
            cell.set("model", modelId);
            coordinate.forEach(cell::set);
        }
        cell.set("value", cell.getBigDecimal("value").add(delta));
        MemoryStore.save(ENTITY, cell);
    }

    /** Removes the cells whose member of each given dimension is one of the given members. */
    public static void clear(long modelId, Map<String, ? extends Collection<String>> scope) {
        QFilter filter = new QFilter("model", "=", modelId);
        scope.forEach((dim, members) -> filter.and(dim, "in", members));
        for (DynamicObject cell : MemoryStore.find(ENTITY, filter.toArray())) {
            MemoryStore.delete(ENTITY, cell.getPkValue());
        }
    }

    private static QFilter[] filters(long modelId, Map<String, String> coordinate) {
        QFilter filter = new QFilter("model", "=", modelId);
        coordinate.forEach((dim, member) -> filter.and(dim, "=", member));
        return filter.toArray();
    }
}
