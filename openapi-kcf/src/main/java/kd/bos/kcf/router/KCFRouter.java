/*
 * Maps 1.0 API addresses to registered service classes by their first path segment. register
 * strips one leading slash from the path. Lookups strip one leading slash from the address and
 * keep the text up to the next slash, so /sys/bd_material/save resolves under sys. getParams also
 * reports the API service type for the segments sys, ai and app.
 */
package kd.bos.kcf.router;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.openapi.common.constant.ApiServiceType;

/**
 * 1.0 路由：route_path 中的路径（地址的第一段，如 sys）对应一个 ServiceType 插件类
 */
public class KCFRouter {

    /**
     * 管理界面生成的 1.0 地址：/sys/{formId}/{operationId}、/ai/do、/app/{appId}/{servicename}
     */
    private static final Map<String, ApiServiceType> PATH_TYPES = new HashMap<>();
    /**
     * ROUTES is a ConcurrentHashMap, so registration and lookups may run on different threads;
     * PATH_TYPES is filled only in the static block and is only read afterwards.
     */
    private static final Map<String, Class<?>> ROUTES = new ConcurrentHashMap<>();

    static {
        PATH_TYPES.put("sys", ApiServiceType.OPERATION);
        PATH_TYPES.put("ai", ApiServiceType.AI);
        PATH_TYPES.put("app", ApiServiceType.CUSTOM);
    }

    public static void register(String path, Class<?> serviceClass) {
        ROUTES.put(trimSlash(path), serviceClass);
    }

    /**
     * 地址所属路由的插件类；没有时为 null
     */
    public static Class<?> getServiceClass(String apiUrl) {
        String path = getPath(apiUrl);
        return path == null ? null : ROUTES.get(path);
    }

    /**
     * 地址所属路由的参数：url、path、service，以及按路径得到的 apiservicetype；没有路由时为 null
     */
    public static Map<String, String> getParams(String apiUrl) {
        String path = getPath(apiUrl);
        Class<?> serviceClass = path == null ? null : ROUTES.get(path);
        if (serviceClass == null) {
            return null;
        }
        Map<String, String> params = new HashMap<>();
        params.put("url", apiUrl);
        params.put("path", path);
        params.put("service", serviceClass.getName());
        ApiServiceType type = PATH_TYPES.get(path);
        if (type != null) {
            params.put("apiservicetype", type.name());
        }
        return params;
    }

    private static String getPath(String apiUrl) {
        if (apiUrl == null) {
            return null;
        }
        String url = trimSlash(apiUrl);
        int slash = url.indexOf('/');
        // With no further slash the whole trimmed address is the path, so /ai gives ai. Only one
        // slash is trimmed, so //sys gives /sys, whose slash is at index 0, and the path becomes
        // the empty string.
        return slash < 0 ? url : url.substring(0, slash);
    }

    private static String trimSlash(String path) {
        return path.startsWith("/") ? path.substring(1) : path;
    }
}
