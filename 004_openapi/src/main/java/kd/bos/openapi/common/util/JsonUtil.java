package kd.bos.openapi.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * fastjson 序列化工具类
 */
public class JsonUtil {

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }

    /**
     * 属性按名称排序的json
     */
    public static String toStringBySortField(Object value) {
        return JSON.toJSONString(value, SerializerFeature.MapSortField, SerializerFeature.SortField);
    }

    /**
     * 对象得到 JSONObject，数组得到 JSONArray，其他为对应的值
     */
    public static Object parseJson(String text) {
        return JSON.parse(text);
    }
}
