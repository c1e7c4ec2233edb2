/*
 * Parses request body text with fastjson.
 */
package kd.bos.openapi.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

/**
 * 请求报文的json解析：对象得到 Map，数组得到 List，保持字段顺序
 */
public class OpenJsonUtil {

    public static Object fromJson(String text) {
        // OrderedField makes fastjson keep object keys in input order.
        return JSON.parse(text, Feature.OrderedField);
    }
}
