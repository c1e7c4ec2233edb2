/*
 * Static shortcuts over fastjson's JSON class for writing and parsing.
 */
package kd.bos.openapi.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * fastjson 序列化工具类
 */
public class JsonUtil {

    public static String toJsonString(Object value) {
        // fastjson's default leaves out null fields and null map entries.
        return JSON.toJSONString(value);
    }

    /**
     * 属性按名称排序的json
     */
    public static String toStringBySortField(Object value) {
        // Sorting map keys and fields makes equal content give the same string regardless of
        // insertion order.
        return JSON.toJSONString(value, SerializerFeature.MapSortField, SerializerFeature.SortField);
    }

    /**
     * 对象得到 JSONObject，数组得到 JSONArray，其他为对应的值
     */
    public static Object parseJson(String text) {
        // No OrderedField feature is passed, so unlike OpenJsonUtil.fromJson the key order of
        // objects is not kept.
        return JSON.parse(text);
    }

    public static String toJsonString(Object value, SerializerFeature... features) {
        return JSON.toJSONString(value, features);
    }

    /**
     * 格式化（缩进）的json，日期为 yyyy-MM-dd HH:mm:ss
     */
    public static String format(Object value) {
        // WriteMapNullValue keeps null entries, unlike toJsonString.
        return JSON.toJSONString(value, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
                SerializerFeature.WriteDateUseDateFormat);
    }

    public static <T> T parseObject(String text, Class<T> clazz) {
        return JSON.parseObject(text, clazz);
    }

    /**
     * 对象转为 JSONObject、JSONArray 或对应的值
     */
    public static Object toJSON(Object value) {
        return JSON.toJSON(value);
    }
}
