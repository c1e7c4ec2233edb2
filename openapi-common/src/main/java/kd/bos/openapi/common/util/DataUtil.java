/*
 * Lenient conversions of Object values to int, String, long and boolean, plus helpers that turn an
 * exception into text.
 */
package kd.bos.openapi.common.util;

/**
 * 数据转换工具类
 */
public class DataUtil {

    /**
     * 转为整数；不是整数时抛出 NumberFormatException
     */
    public static int i(Object value) {
        if (value instanceof Integer || value instanceof Long || value instanceof Short) {
            // A Long outside the int range throws ArithmeticException from toIntExact. Other
            // types, including Double, take the string path, so 3.0 fails to parse and null
            // becomes the text null.
            return Math.toIntExact(((Number) value).longValue());
        }
        return Integer.parseInt(String.valueOf(value).trim());
    }

    /**
     * 文本；null 为 null
     */
    public static String s(Object value) {
        return value == null ? null : value.toString();
    }

    /**
     * 长整数；null 或空白为 0，不是整数时抛出 NumberFormatException
     */
    public static long l(Object value) {
        // Any Number is truncated by longValue, so 2.9 gives 2.
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value == null ? "" : value.toString().trim();
        return text.isEmpty() ? 0L : Long.parseLong(text);
    }

    /**
     * 布尔值：true、"true"、"1" 与非 0 数值为 true，其余（含 null）为 false
     */
    public static boolean x(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // Compared as a double, so 0.5 is true while 0 and 0.0 are false.
            return ((Number) value).doubleValue() != 0;
        }
        // Other strings such as yes or 2 are false; only the trimmed text is tested.
        return value != null && ("true".equalsIgnoreCase(value.toString().trim()) || "1".equals(value.toString().trim()));
    }

    /**
     * 异常的信息，没有时为异常类名
     */
    public static String getMessage(Throwable e) {
        return e.getMessage() == null ? e.getClass().getName() : e.getMessage();
    }

    /**
     * 异常及其堆栈的文本
     */
    public static String toString(Throwable e) {
        java.io.StringWriter writer = new java.io.StringWriter();
        e.printStackTrace(new java.io.PrintWriter(writer));
        return writer.toString();
    }
}
