/*
 * Null-tolerant string helpers: emptiness tests, splitting a comma list, stripping control
 * characters before text goes into an HTTP header, capitalising, counting one character and
 * cutting text to a length.
 */
package kd.bos.openapi.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 字符串工具类
 */
public class StringUtil {

    /**
     * Whitespace does not count as empty here, so " " returns false; callers that need a blank
     * check trim first, as PluginUtil does.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * 按","分隔，去掉各项两端空白并略去空项；空串得到空列表
     */
    public static List<String> strToList(String str) {
        List<String> list = new ArrayList<>();
        // A null or empty string skips split. For "a, ,b," split yields "a", " ", "b", and
        // trimming drops the blank, giving [a, b].
        for (String item : isEmpty(str) ? new String[0] : str.split(",")) {
            if (!item.trim().isEmpty()) {
                list.add(item.trim());
            }
        }
        return list;
    }

    /**
     * 去掉回车换行等不能出现在http头中的控制字符
     */
    public static String replaceInvalidString(String str) {
        // The class covers code points 0 to 31 and 127, so tabs are removed too: "a\tb\r\n"
        // becomes "ab".
        return str == null ? null : str.replaceAll("[\\x00-\\x1f\\x7f]", "");
    }

    /**
     * 首字母大写
     */
    public static String captureName(String name) {
        return isEmpty(name) ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /**
     * 字符在串中出现的次数；null 为 0
     */
    public static int countMatches(String str, char c) {
        return str == null ? 0 : (int) str.chars().filter(it -> it == c).count();
    }

    /**
     * 值的文本的前 maxLen 个字符；null 为 null
     */
    public static String substring(Object value, int maxLen) {
        String text = value == null ? null : value.toString();
        // Text no longer than maxLen comes back unchanged. A maxLen of 0 yields "" for non-empty
        // text, and a negative maxLen makes substring throw StringIndexOutOfBoundsException.
        return text == null || text.length() <= maxLen ? text : text.substring(0, maxLen);
    }
}
