package kd.epm.eb.common.utils;

public class ConvertUtils {

    /** 空值为 0 */
    public static Long toLong(Object value) {
        return IDUtils.toLong(value);
    }
}
