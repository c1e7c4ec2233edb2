/*
 * Authenticates requests marked with auth type 6 in the openapiauth header or query parameter. It
 * runs a fixed chain of checks and then a globally configured authentication plugin. In order:
 * client_id and username must be present, the username must map to a known user, the app must
 * exist for the account, that user's id must be among the app's agent users, and the request IP
 * must pass the gate service. Only then is the plugin looked up, and when none is configured the
 * request stays unhandled. Any failure is caught and returned as a fail result, and the elapsed
 * time is logged as in OAuth2Filter.
 */
package kd.bos.auth.filter.impl;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.auth.filter.AuthFilter;
import kd.bos.auth.filter.HandleResult;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.RequestContextInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.ApiDataUtil;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.kcf.context.OpenApiAuthContext;
import kd.bos.openapi.kcf.result.ResultProcessUtil;
import kd.bos.openapi.kcf.spi.OpenApiServiceManager;
import kd.bos.openapi.kcf.utils.ApiAuthLogUtil;
import kd.bos.openapi.kcf.utils.ApiPluginRpcHelper;
import kd.bos.openapi.kcf.utils.OpenApiExceptionUtil;
import kd.bos.openapi.kcf.utils.OpenApiPluginUtil;
import kd.bos.openapi.security.model.ApiIpInfoDto;
import kd.bos.openapi.security.model.Open3rdappsDto;
import kd.bos.service.authorize.model.ApiCommonResult;
import kd.bos.service.authorize.model.AuthInfo;
import kd.bos.service.authorize.model.AuthResult;

public class OpenAuthExtendFilter  extends AbstractCommonFilter implements AuthFilter {
    private static final Log log = LogFactory.getLog(OpenAuthExtendFilter.class);


    @Override
    public HandleResult<ApiCommonResult> doFilter(HttpServletRequest request, HttpServletResponse response) {

	long timeST = System.currentTimeMillis();
	String authUrl = ApiDataUtil.getApiUrl(request);
	try {
	    // 从header 或者quryString中获取值
	    String openApiAuthType = getParamsFromHeaderAndQuery("openapiauth");
	    // Any other value, including none, leaves the request unhandled, so a later filter, if
	    // any, can take it.
	    if (!"6".equals(openApiAuthType)) {
		HandleResult  result = HandleResult.getHandleResult(null);
		result.setHandled(false);
		return result;
	    }
	    String accountId = OpenApiAuthContext.getContext().getCurrentCenter().getAccountId();
	    String clientId = getParamsFromHeaderAndQuery("client_id");
	    if(StringUtil.isEmpty(clientId)){
		throw new OpenApiException(ApiErrorCode.Data_Invalid,  String.format(ResManager.loadKDString("请求参数错误: %1$s为空。", "OauthTokenUtil_1", ResSystemType.KCF.getType()),
			"clientId"));
	    }
	    String userName = getParamsFromHeaderAndQuery("username");
	    if(StringUtil.isEmpty(userName)){
		throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("请求参数错误：username为空。", "ApiTokenServiceImpl_15", ResSystemType.BASE.getType()));
	    }
	    // 1.校验代理用户
	    Map<String, String> userInfo = OpenApiServiceManager.getOpenApiAuthService().getUserInfoByUserName(userName);
	    if(userInfo ==null || userInfo.get("fid") ==null){
		throw new OpenApiException(ApiErrorCode.Data_Invalid, String.format(ResManager.loadKDString("请求参数错误：username：用户无效或不可用，请修改后再试。", "ApiTokenServiceImpl_16", ResSystemType.BASE.getType()), userName));
	    }
	    Long agentUserId = Long.parseLong(userInfo.get("fid"));

	    // 2.校验第三方应用信息
	    Open3rdappsDto open3rdappsDto = OpenApiServiceManager.getOpenApiAuthService().getThirdAppDtoByNum(clientId, accountId);
	    // A null or zero app id counts as a missing or disabled app.
	    if(open3rdappsDto ==null || open3rdappsDto.getFid() ==null || open3rdappsDto.getFid() == 0){
		throw new OpenApiException(ApiErrorCode.Data_Invalid, String.format(ResManager.loadKDString("请求参数错误: 第三方应用clientId： %1$s在系统中不存在或未启用。","OauthTokenUtil_3",ResSystemType.KCF.getType()), clientId));
	    }
	    //应用下代理用户为空或者username不在代理用户中
	    if(CollectionUtil.isEmpty(open3rdappsDto.getAgentUserIdList()) || !open3rdappsDto.getAgentUserIdList().contains(agentUserId)){
		throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("第三方应用（client_id）的代理用户为空或userName不在代理用户中。", "ApiTokenServiceImpl_17", ResSystemType.BASE.getType()));
	    }

	    // 3.校验IP
	    ApiIpInfoDto apiIpInfoDto  =new ApiIpInfoDto();
	    apiIpInfoDto.setIp(OpenApiAuthContext.getContext().getIp()); // 当前请求ip
	    apiIpInfoDto.setThirdId(open3rdappsDto.getFid());
	    apiIpInfoDto.setAccountId(OpenApiAuthContext.getContext().getCurrentCenter().getAccountId());
	    // The return value of checkIP is not read here, so only an exception from it stops the
	    // request, ending in the outer catch.
	    OpenApiServiceManager.getApiGateService().checkIP(apiIpInfoDto);

	    // 以上都校验通过去校验自定义参数
	    AuthInfo authInfo = new AuthInfo();
	    authInfo.setAuthType("6");
	    authInfo.setThirdAppNumber(clientId);
	    HandleResult result = HandleResult.getHandleResult(null);


	    // 查询全局认证插件配置
	    Map<String, String> pluginMap = OpenApiPluginUtil.getAuthPluginClass("api_global_authplugin", OpenApiAuthContext.getContext().getCurrentCenter().getAccountId());
	    String plugin = pluginMap.get("api_global_authplugin");
	    String appId = pluginMap.get("api_global_pluginappid");
	    // Both the plugin class and its app id must be configured. Otherwise the request is left
	    // unhandled even though all checks above passed.
	    if (StringUtil.isEmpty(plugin) || StringUtil.isEmpty(appId)) {
		result.setHandled(false);
		return result;
	    }

	    //调用认证插件进行校验，错误信息抛出异常，返回给前端
	    ApiCommonResult<AuthResult> apiCommonResult = null;
	    // The try-with-resources sets up the request context for the current tenant and account
	    // only for the plugin call, and closes it afterwards.
	    RequestContextInfo rc = new RequestContextInfo(OpenApiAuthContext.getContext().getCurrentCenter().getTenantId(), OpenApiAuthContext.getContext().getCurrentCenter().getAccountId());
	    try (AutoCloseable ac = rc.setupThreadRequestContext()) {
		apiCommonResult = (ApiCommonResult<AuthResult>) ApiPluginRpcHelper.authExt(appId, plugin);
		// A null or failed plugin result becomes HTTP_UNAUTHORIZED with the plugin's message, or
		// an empty one when the result is null. The catch below rewraps it as PLUGIN_ERROR.
		if (apiCommonResult == null || !apiCommonResult.getStatus()) {
		    throw new OpenApiException( ApiErrorCode.HTTP_UNAUTHORIZED, String.format(ResManager.loadKDString("API认证插件认证未通过。message: %1$s", "OpenAuthExtendFilter_0", ResSystemType.KCF.getType()),
			    apiCommonResult == null ? "" : apiCommonResult.getMessage()));
		}
		// Whatever data the plugin returned is replaced by an AuthResult filled from the values
		// checked above: app id, agent user id, client id and account id.
		AuthResult authResult = new AuthResult();
		authResult.setThirdId(open3rdappsDto.getFid());
		authResult.setAgentUserId(agentUserId);
		authResult.setThirdAppNumber(clientId);
		authResult.setAccountId(accountId);
		apiCommonResult.setData(authResult);
		result.setData(apiCommonResult);
	    } catch (Exception e) {
		// Every exception from the plugin block, including the unauthorized one above, is rethrown
		// as PLUGIN_ERROR with its message and then reaches the outer catch.
		String msg = String.format(ResManager.loadKDString("认证插件执行异常， error:%1$s。", "OpenAuthExtendFilter_1", ResSystemType.KCF.getType()), e.getMessage());
		throw new OpenApiException(ApiErrorCode.PLUGIN_ERROR, msg,  new Object[]{e});
	    }

	    return result;

	} catch (Throwable e) {
	    // Each failure is logged and returned as a fail result starting from HTTP_BAD_REQUEST's
	    // status code. handleAuthException and processAuthResult are given it with the response
	    // before it is returned.
	    String msg = "----ApiAuthorizeService OpenApi Auth Failed. error:" + e.getMessage();
	    log.error(msg, e);
	    ApiCommonResult result = ApiCommonResult.getFailResult(ApiErrorCode.HTTP_BAD_REQUEST.getStatusCode(), msg);
	    OpenApiExceptionUtil.handleAuthException(e, response, result);
	    ResultProcessUtil.processAuthResult(request, response, result);
	    return HandleResult.getHandleResult(result);
	} finally {
	    int timeCost = (int) (System.currentTimeMillis() - timeST);
	    // Elapsed milliseconds are logged only when the context reports a parameter error code, on
	    // every return path.
	    if (OpenApiAuthContext.getContext().isParamErrorCode()) {
		ApiAuthLogUtil.writeAuthApiLog(authUrl, timeCost);
	    }
	}
    }
}
