/*
 * Validates code strings with a single regular-expression test.
 */
package kd.epm.eb.business.utils;

public class CheckStringsUtil {

    /** 编码只能由半角数字和半角字母组成，可以数字开头 */
    public static boolean checkAllowNumStart(String number) {
        // Null and empty strings both give false, because the pattern needs at least one
        // character.
        return number != null && number.matches("[A-Za-z0-9]+");
    }
}
