package kd.bos.openapi.common.util;

import com.alibaba.fastjson.JSON;

/**
 * fastjson 序列化工具类
 */
public class JsonUtil {

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }

    /**
     * 对象得到 JSONObject，数组得到 JSONArray，其他为对应的值
     */
    public static Object parseJson(String text) {
        return JSON.parse(text);
    }
}
