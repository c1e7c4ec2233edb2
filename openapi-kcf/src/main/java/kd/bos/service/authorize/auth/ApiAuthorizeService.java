/*
 * Contract for the gateway-side authentication step: auth receives the raw request, response and
 * filter chain, and isEnhanceToken answers with a flag for a third-party app number and an account
 * id.
 */
package kd.bos.service.authorize.auth;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.service.authorize.model.ApiCommonResult;
import kd.bos.service.authorize.model.AuthResult;

/**
 * OpenAPI 认证入口，由网关过滤器在请求进入 kapi 之前调用：
 * 结果码 "0" 为认证通过，"905" 为交给旧认证，其他为失败（响应已写出）
 */
public interface ApiAuthorizeService {

    ApiCommonResult<AuthResult> auth(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain);

    boolean isEnhanceToken(String thirdAppNumber, String accountId);
}
