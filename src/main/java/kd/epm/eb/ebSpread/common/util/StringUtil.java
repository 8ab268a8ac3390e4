/*
 * True when the string is null or has length zero.
 */
package kd.epm.eb.ebSpread.common.util;

public class StringUtil {

    public static boolean isEmptyString(String s) {
        return s == null || s.isEmpty();
    }
}
