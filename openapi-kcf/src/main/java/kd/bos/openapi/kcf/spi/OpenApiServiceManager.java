/*
 * Finds service implementations through java.util.ServiceLoader and caches them. The auth, gate
 * and security services are keyed by their interface. OpenApiAction implementations are keyed by
 * ApiServiceType, keeping the first loaded one whose getServiceType matches. Token services are
 * loaded once as a list and chosen by version. A lookup that finds nothing throws an
 * HTTP_INTERNAL_ERROR OpenApiException naming the interface and type. A miss is not cached, so the
 * next call searches again.
 */
package kd.bos.openapi.kcf.spi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.openapi.api.OpenApiAction;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.security.ApiGateService;
import kd.bos.openapi.security.ApiSecurityService;
import kd.bos.openapi.security.auth.OpenApiAuthService;
import kd.bos.openapi.security.oauth.token.ApiTokenService;

/**
 * 取上层模块通过 META-INF/services 注册的服务；没有注册时抛出 HTTP_INTERNAL_ERROR
 */
public class OpenApiServiceManager {

    /**
     * Keys are either Class objects or ApiServiceType values, so the two kinds cannot collide. Two
     * threads that miss at the same time may both load a service, and the later put wins.
     */
    private static final Map<Object, Object> SERVICES = new ConcurrentHashMap<>();

    private static volatile List<ApiTokenService> tokenServices;

    public static OpenApiAuthService getOpenApiAuthService() {
        return load(OpenApiAuthService.class, null);
    }

    public static ApiGateService getApiGateService() {
        return load(ApiGateService.class, null);
    }

    public static ApiSecurityService getApiSecurityService() {
        return load(ApiSecurityService.class, null);
    }

    public static OpenApiAction getOperationAction() {
        return getAction(ApiServiceType.OPERATION);
    }

    public static OpenApiAction getCustomAction() {
        return getAction(ApiServiceType.CUSTOM);
    }

    public static OpenApiAction getScriptAction() {
        return getAction(ApiServiceType.SCRIPT);
    }

    /**
     * 请求头 OpenApiVer 指定版本的令牌服务；未指定或没有该版本时取第一个
     */
    public static ApiTokenService getApiTokenService(String version) {
        List<ApiTokenService> services = tokenServices;
        if (services == null) {
            services = new ArrayList<>();
            // The list is published through the volatile field only after it is fully built;
            // racing threads may each build one, and the last assignment wins. An empty list is
            // cached as well, so once nothing is found every later call throws.
            ServiceLoader.load(ApiTokenService.class).forEach(services::add);
            tokenServices = services;
        }
        if (services.isEmpty()) {
            throw notFound(ApiTokenService.class, null);
        }
        for (ApiTokenService service : services) {
            // A null version never matches. With services for versions 1.0 and 2.0, asking for 2.0
            // returns the second service, while 3.0 or null returns the first one loaded.
            if (version != null && version.equals(service.getVersion())) {
                return service;
            }
        }
        return services.get(0);
    }

    private static OpenApiAction getAction(ApiServiceType type) {
        return load(OpenApiAction.class, type);
    }

    @SuppressWarnings("unchecked")
    private static <T> T load(Class<T> clazz, ApiServiceType type) {
        Object key = type == null ? clazz : type;
        Object service = SERVICES.get(key);
        if (service == null) {
            for (T item : ServiceLoader.load(clazz)) {
                // The cast to OpenApiAction runs only when type is non-null, which happens only
                // through getAction with the OpenApiAction class.
                if (type == null || type == ((OpenApiAction) item).getServiceType()) {
                    service = item;
                    break;
                }
            }
            if (service == null) {
                throw notFound(clazz, type);
            }
            SERVICES.put(key, service);
        }
        return (T) service;
    }

    private static OpenApiException notFound(Class<?> clazz, ApiServiceType type) {
        return new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR, "Cannot found ServiceImpl:%s%s",
                clazz.getCanonicalName(), type == null ? "" : "(" + type + ")");
    }
}
