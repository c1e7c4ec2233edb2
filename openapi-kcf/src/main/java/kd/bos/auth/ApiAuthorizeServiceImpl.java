/*
 * Entry point of the open API authentication: auth builds the request's OpenApiAuthContext, passes
 * the request to AuthFilterManager's ordered filters and returns the data of their result.
 * isEnhanceToken reports a third-party app's enhance-token flag. The filters read the context
 * through OpenApiAuthContext.getContext, so the context must be built before executeAuthFilter
 * runs, and it is closed only after that call returns or throws.
 */
package kd.bos.auth;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.auth.filter.HandleResult;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.JacksonUtil;
import kd.bos.openapi.common.util.McConfigUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.kcf.context.OpenApiAuthContext;
import kd.bos.openapi.kcf.spi.OpenApiServiceManager;
import kd.bos.openapi.security.model.Open3rdappsDto;
import kd.bos.service.authorize.auth.ApiAuthorizeService;
import kd.bos.service.authorize.model.ApiCommonResult;
import kd.bos.service.authorize.model.AuthResult;

public class ApiAuthorizeServiceImpl implements ApiAuthorizeService {

	private static final Log log = LogFactory.getLog(ApiAuthorizeServiceImpl.class);

	@Override
	public ApiCommonResult<AuthResult> auth(HttpServletRequest request, HttpServletResponse response,
			FilterChain filterChain) {
		log.info("ApiAuthorizeServiceImpl start.");
		try {
			// 设置上下文信息
			OpenApiAuthContext context = OpenApiAuthContext.getInstance(request, response);
			// The full context, including a pretty-printed JSON copy, is logged only when the
			// security log switch of the current tenant is on.
			if (McConfigUtil.isSecurityLogOpen(RequestContext.get().getTenantId())) {
				log.info("ApiAuthorizeServiceImpl context :" + context.toString() + "accountId:"
						+ context.getCurrentCenter().getAccountId() + " json:"
						+ JacksonUtil.writeValueAsPrettyString(context));
			}
			// - 分发认证逻辑
			HandleResult<ApiCommonResult> resultApiCommonResult = AuthFilterManager.executeAuthFilter(request, response,
					filterChain);
			log.info("ApiAuthorizeServiceImpl end.");
			// When no filter handled the request, this is the fail result with code 905. With no
			// filters registered, it is null.
			return resultApiCommonResult.getData();
		} finally {
			//- 销毁当前上下文信息
			OpenApiAuthContext.close();
		}
	}

	@Override
	public boolean isEnhanceToken(String thirdAppNumber, String accountId) {
		if (StringUtil.isEmpty(thirdAppNumber)) {
			throw new OpenApiException(ApiErrorCode.Data_Invalid, "thirdAppNumber is null.");
		}
		Open3rdappsDto open3rdappsDto = null;
		// Only an OpenApiException from the lookup is caught, logged and turned into false. A
		// missing app also yields false, while an empty app number throws before any lookup.
		try {
			open3rdappsDto = OpenApiServiceManager.getOpenApiAuthService().getThirdAppDtoByNum(thirdAppNumber,
					accountId);
		} catch (OpenApiException e) {
			log.error("isEnhanceToken error:" + e.getMessage(), e);
			return false;
		}
		if (open3rdappsDto == null) {
			return false;
		}
		return open3rdappsDto.isEnhanceToken();
	}

}
