// Stands in for the host platform: a multi-language text, locale -> text.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class OrmLocaleValue extends LinkedHashMap<String, String> {

    public static final String DEFAULT_LOCALE = "zh_CN";

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(Map<String, String> values) {
        super(values);
    }

    public String getLocaleValue() {
        String v = get(DEFAULT_LOCALE);
        return v != null || isEmpty() ? v : values().iterator().next();
    }
}
