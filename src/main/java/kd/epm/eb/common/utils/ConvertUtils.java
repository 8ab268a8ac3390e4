package kd.epm.eb.common.utils;

public class ConvertUtils {

    /** A number or its text as Long; anything else is 0. */
    public static Long toLong(Object value) {
        return IDUtils.toLong(value);
    }
}
