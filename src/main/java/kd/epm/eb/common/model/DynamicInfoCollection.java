/*
 * Builds rows as property maps keyed by the names given at construction, then reads them back by
 * column or by matching one property.
 */
package kd.epm.eb.common.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** A small table: named properties, one InfoObject per row. */
public class DynamicInfoCollection {

    private final String description;
    private final List<String> propNames;
    private final List<InfoObject> values = new ArrayList<>();

    public DynamicInfoCollection(String description, String... propNames) {
        this.description = description;
        this.propNames = Arrays.asList(propNames);
    }

    /**
     * Values are matched to property names by position. Missing trailing values become null and
     * extra values are ignored, so addInfo("a") with names (id, name) stores id=a and name=null.
     */
    public InfoObject addInfo(Object... values) {
        InfoObject info = new InfoObject();
        for (int i = 0; i < propNames.size(); i++) {
            info.setValueByPropName(propNames.get(i), i < values.length ? values[i] : null);
        }
        this.values.add(info);
        return info;
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    /**
     * Returns one entry per row in insertion order, with null where a row lacks the property.
     */
    public List<Object> getAllValOfOneProp(String prop) {
        List<Object> result = new ArrayList<>();
        for (InfoObject info : values) {
            result.add(info.getValueByPropName(prop));
        }
        return result;
    }

    public InfoObject getInfoByOneProp(String prop, Object value) {
        for (InfoObject info : values) {
            // The first matching row wins. Both sides go through String.valueOf, so a stored Long
            // 5 matches the value "5", and an absent property matches a null value.
            if (Objects.equals(String.valueOf((Object) info.getValueByPropName(prop)), String.valueOf(value))) {
                return info;
            }
        }
        return null;
    }

    public List<InfoObject> getValues() {
        return values;
    }

    public static class InfoObject {

        private final Map<String, Object> props = new LinkedHashMap<>();

        @SuppressWarnings("unchecked")
        public <T> T getValueByPropName(String prop) {
            return (T) props.get(prop);
        }

        public void setValueByPropName(String prop, Object value) {
            props.put(prop, value);
        }
    }
}
