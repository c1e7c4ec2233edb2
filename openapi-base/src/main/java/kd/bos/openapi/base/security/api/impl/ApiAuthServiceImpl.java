/*
 * Authenticates open-API callers by handing each AuthInfo to the AuthCheckService chosen for its
 * auth type, issues JWT tokens through the JWT check service, and checks a caller's IP against a
 * third-party app's white list. auth never lets an exception escape: failures become a failed
 * AuthResult that carries the request trace id. Verbose logging depends on the tenant switch read
 * through ApiSecurityFactory. checkIP validates its inputs, resolves the app id from the app
 * number and account, loads the cached white-list model, and then requires every comma-separated
 * forwarded address to match the IPv4 or IPv6 list.
 */
package kd.bos.openapi.base.security.api.impl;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.acl.ApilAclManager;
import kd.bos.openapi.base.acl.IplimitManager;
import kd.bos.openapi.base.model.IpinfoModel;
import kd.bos.openapi.base.security.auth.AuthCheckService;
import kd.bos.openapi.base.security.auth.impl.AuthHandleServiceFactory;
import kd.bos.openapi.base.security.auth.impl.JwtAuthCheckServiceImpl;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.model.IpTypeEnum;
import kd.bos.openapi.common.util.IPWhiteListUtil;
import kd.bos.openapi.common.util.JsonUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.service.authorize.ApiAuthService;
import kd.bos.service.authorize.model.ApiCommonResult;
import kd.bos.service.authorize.model.ApiIpInfo;
import kd.bos.service.authorize.model.AuthInfo;
import kd.bos.service.authorize.model.AuthResult;
import kd.bos.service.authorize.model.AuthTypeEnum;
import kd.bos.service.authorize.model.JwtInfo;

/**
 *注意！接口中涉及到的入参结构体需要保证兼容性，请自行保证
 */
public class ApiAuthServiceImpl implements ApiAuthService {
	
	private static final Log log = LogFactory.getLog(ApiAuthServiceImpl.class);
	
	@Override
	public AuthResult auth(AuthInfo authInfo) {
		
		AuthResult authResult = null;
		try {
			// Full request parameters are logged only when the current tenant's security-log
			// switch is on.
			if(ApiSecurityFactory.isSecurityLogOpen()) {
				log.info("--------ApiAuthServiceImpl traceId:"+ RequestContext.get().getTraceId() +" params:"+JSON.toJSONString(authInfo));
			}
			// Any exception from the factory lookup or from doAuthCheck lands in the catch below
			// and becomes a failed result, so callers get a result object instead of an exception.
			AuthCheckService authCheckService = AuthHandleServiceFactory.getInstance(authInfo.getAuthType());
			authResult = authCheckService.doAuthCheck(authInfo);
		}catch(Exception e) {
			String msg = "traceId:" + RequestContext.get().getTraceId() + " auth error:" + e.getMessage();
			log.error(msg,e);
			authResult = AuthResult.fail(msg);
		}
		if(ApiSecurityFactory.isSecurityLogOpen()) {
			log.info("--------ApiAuthServiceImpl traceId:"+ RequestContext.get().getTraceId() +" auth result:"+JSON.toJSONString(authResult));
		}
		if(!authResult.isStatus()) {
			// Failures are logged at warn level whether or not the security-log switch is on.
			log.warn("--------ApiAuthServiceImpl traceId:"+ RequestContext.get().getTraceId() +" auth result failed, message:"+authResult.getMessage());
		}
		return authResult;
	}

	@Override
	public <T> String generateJWTToken(JwtInfo<T> jwtInfo) {
		 // The handler registered for the JWT type id must be a JwtAuthCheckServiceImpl, because
		 // only that class exposes generateJWTToken; any other handler type raises an
		 // internal-error OpenApiException.
		 AuthCheckService authCheckService = AuthHandleServiceFactory.getInstance(AuthTypeEnum.AUTH_JWT.getId());
		 if(authCheckService instanceof JwtAuthCheckServiceImpl) {
			 JwtAuthCheckServiceImpl jwtAuthCheckService = (JwtAuthCheckServiceImpl)authCheckService;
			 return jwtAuthCheckService.generateJWTToken(jwtInfo);
		 }else{
			 throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR, "the authCheckService is not jwtAuthService.");
		 }
	}

	@Override
	public ApiCommonResult checkIP(ApiIpInfo apiIpInfo) {
		if(apiIpInfo == null){
			// A null request returns a Data_Invalid result rather than throwing.
			return ApiCommonResult.getFailResult(ApiErrorCode.Data_Invalid.getStatusCode(),
					ResManager.loadKDString("非法参数", "ApiAuthServiceImpl_0", ResSystemType.BASE.getType()));
		}
		log.info("------------checkIP apiIpInfo:"
				+JsonUtil.toStringBySortField(apiIpInfo));
		String ip = apiIpInfo.getIp();
		//本地开发直接返回
		if(IPWhiteListUtil.LOCAL_IP_127.equals(ip) || IPWhiteListUtil.LOCAL_IP.equals(ip)){
			// The loopback checks come before the empty checks, so a local address succeeds even
			// without thirdAppNumber or accountId.
			return ApiCommonResult.getSuccessResult("0", ResManager.loadKDString("本地开发直接返回", "ApiAuthServiceImpl_1", ResSystemType.BASE.getType()));
		}
		//参数为空时返回失败结果
		if(StringUtil.isEmpty(ip)){
			// The ip, thirdAppNumber and accountId are checked in that order, and only the first
			// missing one is reported by name.
			return ApiCommonResult.getFailResult(ApiErrorCode.Data_Invalid.getStatusCode(),
					String.format(ResManager.loadKDString("%s 参数为空","ApiAuthServiceImpl_2",ResSystemType.BASE.getType()), "IP"));
		}
		if(StringUtil.isEmpty(apiIpInfo.getThirdAppNumber())){
			return ApiCommonResult.getFailResult(ApiErrorCode.Data_Invalid.getStatusCode(),
					String.format(ResManager.loadKDString("%s 参数为空","ApiAuthServiceImpl_2",ResSystemType.BASE.getType()), "thirdAppNumber"));
		}
		if(StringUtil.isEmpty(apiIpInfo.getAccountId())){
			return ApiCommonResult.getFailResult(ApiErrorCode.Data_Invalid.getStatusCode(),
					String.format(ResManager.loadKDString("%s 参数为空","ApiAuthServiceImpl_2",ResSystemType.BASE.getType()), "accountId"));
		}
		//根据第三方应用编码和数据中心查询第三方应用ID
		Long thirdId = ApilAclManager.getThirdIdByNum(apiIpInfo.getThirdAppNumber(),apiIpInfo.getAccountId());
		// An id of null or 0 both mean that no app matches this number and account pair.
		if(thirdId == null || thirdId.longValue() == 0L){
			return ApiCommonResult.getFailResult(ApiErrorCode.Data_Invalid.getStatusCode(),
					String.format(ResManager.loadKDString("根据第三方应用编码：%1$s 和数据中心：%2$s 找不到第三方应用，请检查。",
							"ApiAuthServiceImpl_3",ResSystemType.BASE.getType()),
							apiIpInfo.getThirdAppNumber(),apiIpInfo.getAccountId()));
		}
		//根据数据中心+应用ID 查询IP白名单信息
		IpinfoModel model = IplimitManager.getIpInfoModelFromCacheByAccountId(thirdId.toString(),apiIpInfo.getAccountId());
		//访问受限时校验IP白名单
		if (!model.isNoLimitAccess()) {
			boolean result = false;
			// The type is decided on the whole string, which may be a comma list. An unrecognised
			// type, or an address that fails to match, throws HTTP_FORBIDDEN. Missing parameters
			// return a fail result instead.
			IpTypeEnum ipType = IPWhiteListUtil.getIpType(ip);
			if (IpTypeEnum.IPV4 == ipType) {//检查IPV4
				result=checkClientIpValid(model,ip);
			} else if (IpTypeEnum.IPV6 == ipType) {//ip 带有100:100格式是IPV6地址
				result=checkClientIpv6Valid(model,ip);
			}else{//无法识别的http请求地址
				throw new OpenApiException(ApiErrorCode.HTTP_FORBIDDEN, "invalid ipType for ip:" + ip);
			}
			//对于本地开发IP地址，不打印信息
			if (!result) {
				String ipNote = ip;
				// The loopback text is removed from the address shown in the error message.
				if(ip.contains(IPWhiteListUtil.LOCAL_IP_127)){
					ipNote = ip.replaceAll(IPWhiteListUtil.LOCAL_IP_127,"");
				}
				throw new OpenApiException(ApiErrorCode.HTTP_FORBIDDEN,
						String.format("Client's IP: %s is not in white IP list",ipNote));
			}
		}
		log.info("------------checkIP apiIpInfo: pass");
		return ApiCommonResult.getSuccessResult("0", "OK");
	}


	/**
	 * IPV4访问权限判定
	 *
	 * @param model
	 * @param ip    IPV4地址
	 * @return
	 */
	private boolean checkClientIpValid(IpinfoModel model, String ip) {
		boolean result = false;
		String[] ips = ip.split(",");//多级反向代理会以","分隔,取决于http请求方的代理服务器参数设置
		//多层代理配置中
		//一级IP为用户，最后一级为机房内网回调IP
		//如果有IP地址被穿透(request.header.getXForwardedFor())出来，说明该请求并非直接请求，中间经过转发了。此时每一级IP都须命中白名单
		//格式为 ： a, b, c 各级转发的IP
		if (ips != null && ips.length > 0) {
			//注：如果是本地IP（127.0.0.1），不检测
			for (String ipstr : ips) {
				if (StringUtil.isEmpty(ipstr) || IPWhiteListUtil.LOCAL_IP_127.equals(ipstr.trim())) {
					continue;
				}
				result = IPWhiteListUtil.checkIp(ipstr.trim(), model.getMapList());
				if(!result){
					return result;
				}
			}
		}
		return result;
	}

	/**
	 * IPV6访问权限判定
	 * request请求ip地址中的每一级ip都须命中白名单.
	 * @param model IP白名单参数
	 * @param ip   客户端请求的ip地址
	 * @return     结果
	 */
	private boolean checkClientIpv6Valid(IpinfoModel model, String ip) {
		// Applies the same rule as the IPv4 check, but against getMapIPv6WhiteList. Empty and
		// loopback entries are skipped, the first miss returns false, and a list with no checked
		// entry also yields false.
		boolean result = false;
		String[] ips = ip.split(",");//多级反向代理会以","分隔,取决于http请求方的代理服务器参数设置
		if (ips != null && ips.length > 0) {
			for (String ipStr : ips) {
				if (StringUtil.isNotEmpty(ipStr) && !IPWhiteListUtil.LOCAL_IP_127.equals(ipStr.trim())) {
					result = IPWhiteListUtil.checkIpv6(ipStr.trim(), model.getMapIPv6WhiteList());
					if (!result) {
						return result;
					}
				}
			}
		}
		return result;
	}
}
