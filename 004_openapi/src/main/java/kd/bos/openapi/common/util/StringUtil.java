package kd.bos.openapi.common.util;

/**
 * 字符串工具类
 */
public class StringUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * 去掉回车换行等不能出现在http头中的控制字符
     */
    public static String replaceInvalidString(String str) {
        return str == null ? null : str.replaceAll("[\\x00-\\x1f\\x7f]", "");
    }
}
