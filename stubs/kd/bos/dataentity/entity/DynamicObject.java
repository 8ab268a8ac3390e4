// Stands in for the host platform: a data row, kept as a property map.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class DynamicObject {

    private final Map<String, Object> values = new LinkedHashMap<>();
    private final MainEntityType type;

    public DynamicObject() {
        this((MainEntityType) null);
    }

    public DynamicObject(MainEntityType type) {
        this.type = type;
    }

    public DynamicObject(String entityName) {
        this(EntityMetadataCache.getDataEntityType(entityName));
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public MainEntityType getDynamicObjectType() {
        return type;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    /** Reads a property; "a.b" goes through references and entries, "a_id" is the reference's id. */
    public Object get(String path) {
        if (values.containsKey(path)) {
            return values.get(path);
        }
        int dot = path.indexOf('.');
        if (dot > 0) {
            Object head = get(path.substring(0, dot));
            String rest = path.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            if (head instanceof DynamicObjectCollection) {
                DynamicObjectCollection coll = (DynamicObjectCollection) head;
                return coll.isEmpty() ? null : coll.get(0).get(rest);
            }
            return null;
        }
        if (path.endsWith("_id")) {
            Object ref = values.get(path.substring(0, path.length() - 3));
            if (ref instanceof DynamicObject) {
                return ((DynamicObject) ref).get("id");
            }
            return ref;
        }
        // A name that is neither stored nor a dotted or _id path gives null in this stub, where
        // the platform's DynamicObject throws for a property its type lacks.
        return null;
    }

    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot > 0 && !values.containsKey(path)) {
            Object head = get(path.substring(0, dot));
            if (head instanceof DynamicObject) {
                ((DynamicObject) head).set(path.substring(dot + 1), value);
                return;
            }
        }
        // Any name is stored, with no check against the entity type, unlike the platform, which
        // refuses a property the type does not define.
        values.put(path, value);
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    public Object getPkValue() {
        return get("id");
    }

    public String getString(String path) {
        Object v = get(path);
        if (v == null) {
            return null;
        }
        if (v instanceof OrmLocaleValue) {
            return ((OrmLocaleValue) v).getLocaleValue();
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return String.valueOf(v);
    }

    public long getLong(String path) {
        Object v = get(path);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof String && !((String) v).trim().isEmpty()) {
            return new BigDecimal(((String) v).trim()).longValue();
        }
        return 0L;
    }

    public int getInt(String path) {
        return (int) getLong(path);
    }

    public boolean getBoolean(String path) {
        Object v = get(path);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public BigDecimal getBigDecimal(String path) {
        Object v = get(path);
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number || (v instanceof String && !((String) v).trim().isEmpty())) {
            return new BigDecimal(v.toString().trim());
        }
        return BigDecimal.ZERO;
    }

    public Date getDate(String path) {
        Object v = get(path);
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        if (v instanceof String && !((String) v).isEmpty()) {
            return com.alibaba.fastjson.util.TypeUtils.castToDate(v);
        }
        return null;
    }

    public DynamicObject getDynamicObject(String path) {
        Object v = get(path);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        Object v = get(path);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection coll = new DynamicObjectCollection();
        if (v == null && path.indexOf('.') < 0) {
            values.put(path, coll);
        }
        return coll;
    }

    /** A deep copy, so that what a load hands out is not the stored row. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            copy.values.put(e.getKey(), copyValue(e.getValue()));
        }
        return copy;
    }

    static Object copyValue(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).copy();
        }
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection coll = new DynamicObjectCollection();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                coll.add(row.copy());
            }
            return coll;
        }
        if (v instanceof OrmLocaleValue) {
            return new OrmLocaleValue((OrmLocaleValue) v);
        }
        return v;
    }
}
