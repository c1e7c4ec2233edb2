/*
 * Derives the API address from a servlet request, reads path variables written as ;name=value
 * after it, and builds rate-limit resource ids. getApiUrl drops everything from the first ';', so
 * a path-variable address and a plain one map to the same API url. getPathVarString returns
 * exactly that dropped tail.
 */
package kd.bos.openapi.common.util;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * 接口地址与限流资源标识
 */
public class ApiDataUtil {

    private static final String KAPI = "/kapi";

    /**
     * 请求地址中 <contextPath>/kapi 之后的部分，不含查询串与路径变量，
     * 如 /ierp/kapi/v2/app/x 得到 /v2/app/x
     */
    public static String getApiUrl(HttpServletRequest request) {
        String uri = request.getRequestURI();
        // Example: /ierp/kapi/v2/bill;id=5 becomes /ierp/kapi/v2/bill before the prefix is
        // removed. getRequestURI never includes the query string.
        int semicolon = uri.indexOf(';');
        if (semicolon >= 0) {
            uri = uri.substring(0, semicolon);
        }
        String prefix = request.getContextPath() + KAPI;
        if (uri.startsWith(prefix)) {
            return uri.substring(prefix.length());
        }
        // Fallback when the context path does not match: cut at the first /kapi/ and keep its
        // trailing slash. With no /kapi/ at all, the whole URI is returned.
        int at = uri.indexOf(KAPI + "/");
        return at < 0 ? uri : uri.substring(at + KAPI.length());
    }

    /**
     * 路径变量以 ;name=value 的形式跟在地址之后
     */
    public static boolean isPathVarUrl(HttpServletRequest request) {
        return StringUtil.isNotEmpty(getPathVarString(request));
    }

    public static String getPathVarString(HttpServletRequest request) {
        String uri = request.getRequestURI();
        int semicolon = uri == null ? -1 : uri.indexOf(';');
        return semicolon < 0 ? null : uri.substring(semicolon + 1);
    }

    /**
     * 例：a=1;b=x%20y 得到 {a=1, b=x y}；没有变量时为 null
     */
    public static Map<String, String> getPathVarMap(String pathVarString) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : pathVarString.split(";")) {
            int eq = pair.indexOf('=');
            // eq > 0 skips pairs with no '=' or with an empty name. A repeated name keeps its last
            // value, and URLDecoder turns '+' into a space.
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map.isEmpty() ? null : map;
    }

    /**
     * 限流资源标识；数据中心为空时为空串（不限流）
     */
    public static String getTenantResLimitResId(String tenantId, String accountId) {
        return getResLimitResId("tenant", accountId, tenantId);
    }

    /**
     * 第三方应用为空时为匿名请求的资源标识
     */
    public static String getThirdResLimitResId(String accountId, String thirdAppId) {
        return getResLimitResId("third", accountId, thirdAppId == null ? "anonymous" : thirdAppId);
    }

    public static String getApiResLimitResId(String accountId, String apiId) {
        return getResLimitResId("api", accountId, apiId);
    }

    private static String getResLimitResId(String type, String accountId, String id) {
        // Example: type api, accountId 100 and id 42 give OpenApi_api_100_42. A null id is
        // concatenated as the text null.
        return StringUtil.isEmpty(accountId) ? "" : "OpenApi_" + type + "_" + accountId + "_" + id;
    }
}
