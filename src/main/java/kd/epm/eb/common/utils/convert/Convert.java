/*
 * Reads a boolean loosely: a Boolean as is, null or blank as the default, and otherwise true only
 * for "1" or "true" in any case.
 */
package kd.epm.eb.common.utils.convert;

public class Convert {

    public static boolean toBool(Object value, boolean defaultValue) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return defaultValue;
        }
        String s = value.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }
}
