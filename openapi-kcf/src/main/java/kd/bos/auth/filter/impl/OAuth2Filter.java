/*
 * Authenticates requests whose token info carries auth type 1 or 3. It sends an AuthInfo, built
 * from the token info, the account id and the client_id header, to the open API auth service.
 * Other auth types are left unhandled for the next filter, and type 3 also carries a JWT that is
 * decoded here first. Every failure, including a refused token, is caught and returned as a fail
 * result. An auth log with the elapsed time is written when the context flags a parameter error
 * code.
 */
package kd.bos.auth.filter.impl;

import java.util.Base64;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.auth.filter.AuthFilter;
import kd.bos.auth.filter.HandleResult;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.ApiDataUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.kcf.context.OpenApiAuthContext;
import kd.bos.openapi.kcf.result.ResultProcessUtil;
import kd.bos.openapi.kcf.spi.OpenApiServiceManager;
import kd.bos.openapi.kcf.utils.ApiAuthLogUtil;
import kd.bos.openapi.kcf.utils.OpenApiExceptionUtil;
import kd.bos.service.authorize.model.ApiCommonResult;
import kd.bos.service.authorize.model.AuthInfo;
import kd.bos.service.authorize.model.AuthResult;
import kd.bos.service.authorize.model.JwtInfo;

public class OAuth2Filter extends AbstractCommonFilter implements AuthFilter {

    private static final Log log = LogFactory.getLog(OAuth2Filter.class);

    @Override
    public HandleResult<ApiCommonResult> doFilter(HttpServletRequest request, HttpServletResponse response) {

	long timeST = System.currentTimeMillis();
	String authUrl = ApiDataUtil.getApiUrl(request);
	try {
	    Map<String, String> tokenInfo = OpenApiAuthContext.getContext().getTokenInfo();
	    String authType = tokenInfo.get("authType");

	    // Any other value, including a missing authType, returns an unhandled result, so
	    // AuthFilterManager tries the next filter.
	    if (!"1".equals(authType) && !"3".equals(authType)) {
		// 不满足条件，交给后续过滤器处理
		HandleResult<ApiCommonResult> result = HandleResult.getHandleResult(null);
		result.setHandled(false);
		return result;
	    }

	    AuthInfo authInfo = new AuthInfo();

	    String jwt = tokenInfo.get("jwt");
	    String token = tokenInfo.get("access_token");
	    authInfo.setAccessToken(token);
	    String accountId = OpenApiAuthContext.getContext().getCurrentCenter().getAccountId();
	    authInfo.setAccountId(accountId);
	    authInfo.setAuthType(authType);

	    boolean isNewAuth = "1".equals(tokenInfo.get("isNewTokenAuth"));
	    log.info("OAuth2Filter isNewAuth:" + isNewAuth);
	    // Token info without isNewTokenAuth set to 1 returns the same 905 fail result that
	    // AuthFilterManager uses when no filter handles a request.
	    if (!isNewAuth) {
		return HandleResult.getHandleResult(ApiCommonResult.getFailResult("905", ResManager.loadKDString("旧认证。", "OAuth2Filter_1", ResSystemType.KCF.getType())));
	    }

	    String clientId = OpenApiAuthContext.getContext().getHeaders().get("client_id");
	    authInfo.setThirdAppNumber(clientId);

	    if ("3".equals(authType)) {
		// jwt 格式为 OPENAPIAUTH_ 加上 base64url 编码的 jwt token
		JwtInfo jwtInfo = new JwtInfo();
		String realJwtToken = "";
		try {
		    // For a value of OPENAPIAUTH_ followed by base64url text, the first 12 characters are
		    // dropped and the rest is decoded. A null, shorter or badly encoded value throws and
		    // is reported as HTTP_UNAUTHORIZED.
		    String encodedJwt = jwt.substring("OPENAPIAUTH_".length());
		    realJwtToken = new String(Base64.getUrlDecoder().decode(encodedJwt));
		} catch (Exception e) {
		    throw new OpenApiException(ApiErrorCode.HTTP_UNAUTHORIZED,
			    ResManager.loadKDString("AccessToken认证未通过。", "OAuth2Filter_2", ResSystemType.KCF.getType()));
		}
		jwtInfo.setJwt(realJwtToken);
		jwtInfo.setAccountId(accountId);
		jwtInfo.setThirdAppNumber(clientId);
		authInfo.setJwtInfo(jwtInfo);
	    }

	    AuthResult authResult = OpenApiServiceManager.getOpenApiAuthService().auth(authInfo);

	    if (!authResult.isStatus()) {
		// A refusal without its own message falls back to the localized default text.
		String message = StringUtil.isEmpty(authResult.getMessage())
			? ResManager.loadKDString("AccessToken认证未通过。", "OAuth2Filter_2", ResSystemType.KCF.getType())
			: authResult.getMessage();
		throw new OpenApiException(ApiErrorCode.HTTP_UNAUTHORIZED, message);
	    }

	    ApiCommonResult<AuthResult> resultApiCommonResult = ApiCommonResult.getSuccessResult("0", ResManager.loadKDString("AccessToken认证通过。", "OAuth2Filter_3", ResSystemType.KCF.getType()));
	    resultApiCommonResult.setData(authResult);

	    // The account id on the AuthResult is overwritten with the one from the current context.
	    resultApiCommonResult.getData().setAccountId(OpenApiAuthContext.getContext().getCurrentCenter().getAccountId());

	    return HandleResult.getHandleResult(resultApiCommonResult);

	} catch (Throwable e) {
	    // Every throwable lands here, including the HTTP_UNAUTHORIZED ones thrown above. The fail
	    // result starts with HTTP_BAD_REQUEST's status code and this message. handleAuthException
	    // and processAuthResult are given it with the response before it is returned as the
	    // filter's result.
	    String msg = "----ApiAuthorizeService OpenApi Auth Failed. error:" + e.getMessage();
	    log.error(msg, e);
	    ApiCommonResult result = ApiCommonResult.getFailResult(ApiErrorCode.HTTP_BAD_REQUEST.getStatusCode(), msg);
	    OpenApiExceptionUtil.handleAuthException(e, response, result);
	    ResultProcessUtil.processAuthResult(request, response, result);
	    return HandleResult.getHandleResult(result);
	} finally {
	    int timeCost = (int) (System.currentTimeMillis() - timeST);
	    // Elapsed milliseconds are logged only when the context reports a parameter error code.
	    // This runs on every return path, including the early unhandled one.
	    if (OpenApiAuthContext.getContext().isParamErrorCode()) {
		ApiAuthLogUtil.writeAuthApiLog(authUrl, timeCost);
	    }
	}
    }


}
