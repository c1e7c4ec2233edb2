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
            return Math.toIntExact(((Number) value).longValue());
        }
        return Integer.parseInt(String.valueOf(value).trim());
    }
}
