/*
 * Each implementation checks a request's AuthInfo for one auth type and reports an AuthResult.
 */
package kd.bos.openapi.base.security.auth;

import kd.bos.service.authorize.model.AuthInfo;
import kd.bos.service.authorize.model.AuthResult;

/**
 * 一种认证方式（OpenApiAuth）的认证
 */
public interface AuthCheckService {

    AuthResult doAuthCheck(AuthInfo authInfo);
}
