/*
 * Contract for one authentication step: it returns a result whose handled flag says whether it
 * answered the request itself.
 */
package kd.bos.auth.filter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.service.authorize.model.ApiCommonResult;

/**
 * 认证过滤器：不处理的请求返回 handled 为 false 的结果，交给后续过滤器
 */
public interface AuthFilter {

    HandleResult<ApiCommonResult> doFilter(HttpServletRequest request, HttpServletResponse response);
}
