// Stands in for the host platform: reads a JSON world into the store and the DB, and writes it back out.
package kd.bos.example;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.store.MemoryStore;

public final class World {

    /** Bills on the user's form, not yet stored, that an operation is run on instead of loaded ones. */
    private static final Map<String, List<DynamicObject>> INPUT = new LinkedHashMap<>();

    private World() {
    }

    /** Empties the store and the DB, then loads the world: entity name -> rows, "sql" and "input"; "tables" and "columns" are output only. */
    public static void load(String json) {
        MemoryStore.clear();
        DB.reset();
        INPUT.clear();
        JSONObject world = JSON.parseObject(json, Feature.OrderedField);
        JSONArray sql = world.getJSONArray("sql");
        for (int i = 0; sql != null && i < sql.size(); i++) {
            DB.execute(DBRoute.of("epm"), sql.getString(i));
        }
        JSONObject input = world.getJSONObject("input");
        for (String entity : input == null ? new ArrayList<String>() : input.keySet()) {
            List<DynamicObject> bills = new ArrayList<>();
            for (Object row : input.getJSONArray(entity)) {
                // A bill on the form has all of its fields; one loaded by pk has only the declared ones.
                MainEntityType type = new MainEntityType(entity);
                type.getProperties().putAll(EntityMetadataCache.getDataEntityType(entity).getProperties());
                ((JSONObject) row).keySet().forEach(k -> type.getProperties().putIfAbsent(k, new DynamicProperty()));
                bills.add(toRow(type, (JSONObject) row));
            }
            INPUT.put(entity, bills);
        }
        for (String entity : world.keySet()) {
            if (!"sql".equals(entity) && !"input".equals(entity) && !"tables".equals(entity) && !"columns".equals(entity)) {
                for (Object row : world.getJSONArray(entity)) {
                    MemoryStore.save(entity, toRow(entity, (JSONObject) row));
                }
            }
        }
    }

    public static List<DynamicObject> input(String entity) {
        return INPUT.get(entity);
    }

    public static DynamicObject toRow(String entity, JSONObject json) {
        return toRow(EntityMetadataCache.getDataEntityType(entity), json);
    }

    private static DynamicObject toRow(MainEntityType type, JSONObject json) {
        DynamicObject row = new DynamicObject(type);
        json.forEach((k, v) -> row.set(k, value(v)));
        return row;
    }

    private static Object value(Object v) {
        if (v instanceof JSONObject) {
            JSONObject obj = (JSONObject) v;
            if (!obj.isEmpty() && obj.keySet().stream().allMatch(k -> k.matches("[a-z]{2}_[A-Z]{2}"))) {
                OrmLocaleValue text = new OrmLocaleValue();
                obj.forEach((k, t) -> text.put(k, String.valueOf(t)));
                return text;
            }
            DynamicObject ref = new DynamicObject();
            obj.forEach((k, x) -> ref.set(k, value(x)));
            return ref;
        }
        if (v instanceof JSONArray) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            for (Object x : (JSONArray) v) {
                rows.add((DynamicObject) value(x));
            }
            return rows;
        }
        if (v instanceof Integer) {
            return ((Integer) v).longValue();
        }
        return v;
    }

    /** The store, and the DB's tables under "tables" (their columns under "columns"), in the world's JSON form. */
    public static String dump() {
        JSONObject world = new JSONObject(true);
        for (String entity : MemoryStore.entityNames()) {
            JSONArray rows = new JSONArray();
            for (DynamicObject row : MemoryStore.rows(entity)) {
                rows.add(json(row));
            }
            if (!rows.isEmpty()) {
                world.put(entity, rows);
            }
        }
        JSONObject tables = new JSONObject(true);
        for (Map<String, Object> t : DB.query(DBRoute.of("epm"),
                "select table_name from information_schema.tables where table_schema = 'PUBLIC'")) {
            String name = String.valueOf(t.get("table_name")).toLowerCase();
            tables.put(name, DB.query(DBRoute.of("epm"), "select * from " + name));
        }
        world.put("tables", tables);
        JSONObject columns = new JSONObject(true);
        for (Map<String, Object> c : DB.query(DBRoute.of("epm"), "select table_name, column_name, data_type from information_schema.columns"
                + " where table_schema = 'PUBLIC' order by table_name, ordinal_position")) {
            ((JSONArray) columns.computeIfAbsent(String.valueOf(c.get("table_name")).toLowerCase(), k -> new JSONArray()))
                    .add(String.valueOf(c.get("column_name")).toLowerCase() + " " + c.get("data_type"));
        }
        world.put("columns", columns);
        return JSON.toJSONString(world, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
    }

    private static Object json(Object v) {
        if (v instanceof DynamicObject) {
            JSONObject obj = new JSONObject(true);
            ((DynamicObject) v).getValues().forEach((k, x) -> obj.put(k, json(x)));
            return obj;
        }
        if (v instanceof DynamicObjectCollection) {
            JSONArray rows = new JSONArray();
            ((DynamicObjectCollection) v).forEach(x -> rows.add(json(x)));
            return rows;
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof BigDecimal) {
            // With a fraction, so that it loads back as an amount and not as a Long.
            BigDecimal amount = ((BigDecimal) v).stripTrailingZeros();
            return amount.scale() > 0 ? amount : amount.setScale(1);
        }
        return v;
    }
}
