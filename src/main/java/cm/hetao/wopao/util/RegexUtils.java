/*
 * Checks whether a string consists only of ASCII digits.
 */
package cm.hetao.wopao.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexUtils {
    /**
     * 判断是否是数字（空字符串也返回true）
     * @param str         字符串
     * @param emptyIsTrue 未使用
     */
    public static boolean isNumeric(String str, Boolean emptyIsTrue) {
        // matches() needs the whole string to fit "[0-9]*", so "" and "007" give true while "-1",
        // "1.5" and "12a" give false. emptyIsTrue is never read, and a null str makes matcher
        // throw NullPointerException.
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        if (!isNum.matches()) {
            return false;
        }

        return true;
    }
}
