/*
 * Parses a raw query string into an ordered map of decoded names and values.
 */
package kd.bos.openapi.common.util;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * http参数工具类
 */
public class HttpParameterUtil {

    /**
     * 例：a=1&b=x%20y 得到 {a=1, b=x y}；重复的参数取最后一个
     */
    public static Map<String, String> getQueryStringMap(String queryString) {
        Map<String, String> map = new LinkedHashMap<>();
        if (StringUtil.isEmpty(queryString)) {
            return map;
        }
        for (String pair : queryString.split("&")) {
            // Skips empty segments from && or a trailing &. A name with no '=' maps to an empty
            // string, and a repeated name keeps its first position but takes its last value.
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }
}
