/*
 * Gives static access to the security services used by the open-API layer. Sign, encrypt and gate
 * services are constructed directly. ThirdAclService and AccessTokenService are found through
 * ServiceLoader on first request and then cached in static fields. ApiSecurityService is loaded
 * once, during class initialization. ApiTokenService implementations are collected into a map
 * keyed by version, under the class lock, and looked up by the version the caller supplies.
 */
package kd.bos.openapi.base.security.api.impl;

import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.security.encrypt.EncryptService;
import kd.bos.openapi.base.security.encrypt.impl.EncryptServiceImpl;
import kd.bos.openapi.base.security.gate.impl.ApiGateServiceImpl;
import kd.bos.openapi.base.security.sign.SignService;
import kd.bos.openapi.base.security.sign.impl.SignServiceImpl;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.McConfigUtil;
import kd.bos.openapi.security.ApiGateService;
import kd.bos.openapi.security.ApiSecurityService;
import kd.bos.openapi.security.acl.ThirdAclService;
import kd.bos.openapi.security.oauth.token.ApiTokenService;
import kd.bos.service.authorize.token.AccessTokenService;

/**
 * 内部使用的提供服务的静态工厂类
 */
public class ApiSecurityFactory {

	private static Log log = LogFactory.getLog(ApiSecurityFactory.class);
	
	private static volatile SignService signService;
	
	private static volatile EncryptService encryptService;
	
	private static volatile ThirdAclService thirdAclService;
	
	private static volatile ApiGateService apiGateService;
	
	private static volatile AccessTokenService accessTokenService;

	private static volatile Map<String,ApiTokenService> apiTokenServiceMap;

	public static boolean isSecurityLogOpen(){
		// Reads the per-tenant security-log switch for the current request's tenant. Both auth
		// implementations use it to gate their detailed logs.
		return McConfigUtil.isSecurityLogOpen(RequestContext.get().getTenantId());
	}
	
	/**
	 * This must stay below the declaration of log. Static initializers run in textual order, and
	 * loadService logs through log before rethrowing, so a failure here surfaces during class
	 * initialization.
	 */
	private static ApiSecurityService apiSecurityService = (ApiSecurityService)loadService(ApiSecurityService.class);
	

	
	public static SignService getSignService() {
		if(signService == null){
			signService = new SignServiceImpl();
		}
		return signService;
	}
	
	public static EncryptService getEncryptService() {
		if(encryptService == null){
			encryptService = new EncryptServiceImpl();
		}
		return encryptService;
	}

	public static ThirdAclService getThirdAclService() {
		if(thirdAclService == null){
			thirdAclService = (ThirdAclService)loadService(ThirdAclService.class);
		}
		return thirdAclService;
	}
	
	
	
	/**
	 * Returns the first implementation ServiceLoader yields, because the loop body returns on its
	 * first pass. When there is none, it throws OpenApiException. Any Throwable, including a
	 * loader error, is logged at info level and rethrown unchanged.
	 */
	private static Object loadService(Class<?> clazz){
		ServiceLoader<?> loadedService = ServiceLoader.load(clazz);
	    Iterator<?> serviceIterator = loadedService.iterator();
		try {
			while(serviceIterator.hasNext()){
	        	return serviceIterator.next();
	        }
	        throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR, "Cannot found ServiceImpl:"+ clazz.getCanonicalName());
		}catch(Throwable e){
			log.info("An error occurred while creating the ApiSecurityFactory:", e);
			throw e;
		}
	}
	
	public static ApiSecurityService getApiSecurityService() {
		if(apiSecurityService == null){
			throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR, "An error occurred while getting the apiSecurityService.");
		}
		return apiSecurityService;
	}
	
	public static ApiGateService getApiGateService() {
		if(apiGateService == null){
			apiGateService = new ApiGateServiceImpl();
		}
		return apiGateService;
	}

	public static AccessTokenService getAccessTokenService() {
		if(accessTokenService == null){
			accessTokenService = (AccessTokenService)loadService(AccessTokenService.class);
		}
		return accessTokenService;
	}

	/**
	 * On the first call, every ApiTokenService found by ServiceLoader is registered under its
	 * getVersion() value. A later implementation with the same version replaces an earlier one.
	 * Loader errors are wrapped in an internal-error OpenApiException.
	 */
	public static synchronized ApiTokenService getApiTokenService(String version) {
		ApiTokenService tokenService = null;
		if(apiTokenServiceMap == null){
			apiTokenServiceMap = new ConcurrentHashMap<>(2);
			ServiceLoader<?> loadedService = ServiceLoader.load(ApiTokenService.class);
			Iterator<?> serviceIterator = loadedService.iterator();
			try {
				while(serviceIterator.hasNext()){
					tokenService = (ApiTokenService)serviceIterator.next();
					apiTokenServiceMap.put(tokenService.getVersion(),tokenService);
				}
			}catch(Throwable e){
				String msg ="An error occurred while creating the ApiTokenService:"+e.getMessage();
				log.info(msg, e);
				throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR, msg, new Object[]{e});
			}
		}
		// A version with no registered implementation throws. For example, asking for "v3" when
		// only "v1" and "v2" were loaded fails here.
		tokenService = apiTokenServiceMap.get(version);
		if(tokenService == null){
			throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR, "Cannot found ServiceImpl:"+ ApiTokenService.class.getCanonicalName());
		}
		return tokenService;
	}
}
