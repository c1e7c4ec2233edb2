/*
 * Holds the ordered list of authentication filters and runs them for each request. Filters are
 * tried in registration order until one reports the request as handled, and that filter's result
 * becomes the manager's result. A handled result that also asks for it makes the manager pass the
 * request down the servlet FilterChain before returning. The static block fixes the default order:
 * OAuth2Filter first, OpenAuthExtendFilter second.
 */
package kd.bos.auth;

import java.util.ArrayList;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.auth.filter.AuthFilter;
import kd.bos.auth.filter.HandleResult;
import kd.bos.auth.filter.impl.OAuth2Filter;
import kd.bos.auth.filter.impl.OpenAuthExtendFilter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.service.authorize.model.ApiCommonResult;

public class AuthFilterManager {

	private static final Log log = LogFactory.getLog(AuthFilterManager.class);

	/**
	 * Shared by all requests. register appends to it, so later registrations run after the
	 * built-in filters, and a filter added twice runs twice.
	 */
	private static ArrayList<AuthFilter> filterList = new ArrayList<>();

	// 主要是配置拦截的顺序
	static {
		/** （1）oauth 校验逻辑 */
		register(new OAuth2Filter());
		
		/** （6）三方应用授权账号 -- 自定义校验插件*/
		register(new OpenAuthExtendFilter());
	}
	
    
    
	// 注册认证外扩插件
	public static void register(AuthFilter handleFilter) {
		// A null filter is ignored without error.
		if (handleFilter != null) {
			filterList.add(handleFilter);
		}
	}

	/**
	 * 请求认证过程入口
	 */
	public static HandleResult<ApiCommonResult>  executeAuthFilter(HttpServletRequest request, HttpServletResponse response,
			FilterChain filterChain) {
		return executeSystemAuthFilter(request, response, filterChain);
	}

	private static HandleResult<ApiCommonResult> executeSystemAuthFilter(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) {
		HandleResult<ApiCommonResult> result= HandleResult.getHandleResult(null);
		// With no filters registered, the result is unhandled with null data, not the 905 fail
		// result used below.
		if (CollectionUtil.isEmpty(filterList)) {
			result.setHandled(false);
			return result;
		}

		// 是否已有过滤器处理了该请求
		boolean isHandled = false;
		// 最近一个过滤器返回的结果
		ApiCommonResult handleApiCommonResult = null;
		for (AuthFilter authFilter : filterList) {
			HandleResult<ApiCommonResult> filterResult = authFilter.doFilter(request, response);
			handleApiCommonResult = filterResult.getData();
			// 认证成功结果走的流程
			if (filterResult.isHandled() && filterResult.isNeedDoFilter()) {
				try {
					filterChain.doFilter(request, response);
				} catch (Exception e) {
					String msg = "executeSystemAuthFilter filterChain.doFilter  error:" + e.getMessage();
					log.error(msg, e);
					throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR, msg, new Object[]{e});
				}
			}
			// 已处理则不再执行后续过滤器
			if (filterResult.isHandled()) {
				isHandled = true;
				break;
			}
		}
        // 没有过滤器处理时返回905旧的认证
		if (!isHandled) {
			handleApiCommonResult = ApiCommonResult.getFailResult("905", ResManager.loadKDString("旧认证。", "OAuth2Filter_1", ResSystemType.KCF.getType()));
		}
		
		result.setHandled(isHandled);
		result.setData(handleApiCommonResult);
		return result;
	}

	
}
