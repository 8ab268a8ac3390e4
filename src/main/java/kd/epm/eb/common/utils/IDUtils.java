/*
 * Converts ids to Long and treats 0 as the absent id. Null, blank and non-numeric input all become
 * 0, so isNull cannot tell them apart from a real 0.
 */
package kd.epm.eb.common.utils;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class IDUtils {

    /** Reads an id from a number or its text; anything else is 0. */
    public static Long toLong(Object id) {
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        // Text such as " 42 " becomes 42; digits too long for a long make Long.valueOf throw
        // NumberFormatException.
        if (id != null && id.toString().trim().matches("-?\\d+")) {
            return Long.valueOf(id.toString().trim());
        }
        return 0L;
    }

    public static Set<Long> toLongs(Collection<?> ids) {
        Set<Long> result = new LinkedHashSet<>();
        if (ids != null) {
            for (Object id : ids) {
                result.add(toLong(id));
            }
        }
        return result;
    }

    public static boolean isNull(Object id) {
        return toLong(id) == 0L;
    }

    public static boolean isNotNull(Object id) {
        return !isNull(id);
    }
}
