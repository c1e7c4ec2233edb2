/*
 * Keeps one shared instance of each auth checker in a map filled once at class load, and hands
 * them out by auth type id.
 */
package kd.bos.openapi.base.security.auth.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.openapi.base.security.auth.AuthCheckService;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.service.authorize.model.AuthTypeEnum;

/**
 * 按认证方式（AuthTypeEnum 的 id）取认证实现：1 访问令牌，2 摘要，3 JWT，4 基本，5 签名；其他方式抛出 HTTP_UNAUTHORIZED
 */
public class AuthHandleServiceFactory {

    /**
     * Instances are shared by all callers and threads, so checkers must keep no per-request state.
     */
    private static final Map<String, AuthCheckService> SERVICES = new ConcurrentHashMap<>();

    static {
        SERVICES.put(AuthTypeEnum.AUTH_ACCESS_TOKEN.getId(), new AccessTokenAuthCheckServiceImpl());
        SERVICES.put(AuthTypeEnum.AUTH_DIGEST.getId(), new DigestAuthCheckServiceImpl());
        SERVICES.put(AuthTypeEnum.AUTH_JWT.getId(), new JwtAuthCheckServiceImpl());
        SERVICES.put(AuthTypeEnum.AUTH_BASIC.getId(), new BasicAuthCheckServiceImpl());
        SERVICES.put(AuthTypeEnum.AUTH_SIGN.getId(), new SignAuthCheckServiceImpl());
    }

    public static AuthCheckService getInstance(String authType) {
        // The null test is needed because ConcurrentHashMap.get(null) throws NullPointerException.
        // A null type thus gets the same unauthorized error as an unknown one.
        AuthCheckService service = authType == null ? null : SERVICES.get(authType);
        if (service == null) {
            throw new OpenApiException(ApiErrorCode.HTTP_UNAUTHORIZED, "Unsupported auth type:%s", authType);
        }
        return service;
    }
}
