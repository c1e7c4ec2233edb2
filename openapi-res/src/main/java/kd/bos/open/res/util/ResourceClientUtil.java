/*
 * Provides the current request account's third-party app authorization record, cached locally
 * under a fixed cache type and the account ID. On a cache miss it dispatches to
 * ThirdAppApplyClientService.findThirdAppApply by name. It then decodes the key fields with
 * updateKey and caches the decoded object; removeCache evicts one account's entry.
 */
package kd.bos.open.res.util;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.open.res.model.ThirdAppApplyDto;
import kd.bos.openapi.base.util.LocalCacheUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.EncryptUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.servicehelper.DispatchApiServiceHelper;

public class ResourceClientUtil {
	private static Log logger = LogFactory.getLog(ResourceClientUtil.class);
	 public final static String CLIENT_URL = "kapi/v2/open/pub/thirdapply/findThirdAppApply";
	
	 public static final String CACHE_TYPE_RESOURCE_CLIENT = "ResourceClientInfo";

	/**
	 * 获取三方应用授权信息
	 */
	public static ThirdAppApplyDto findResourceClientInfo() {
		
		// 根据帐套id查询授权信息
		String accountId = RequestContext.get().getAccountId();
		
		// 缓存里是否存在，存在直接返回
		Object thirdApply = LocalCacheUtil.getCacheByKey(CACHE_TYPE_RESOURCE_CLIENT, accountId);
		// Cached entries are already decoded, so updateKey is not run on them again.
		if (thirdApply != null) {
			return (ThirdAppApplyDto) thirdApply;
		}
		
		// 缓存不存在远程调用获取
		ThirdAppApplyDto result = findThirdAppApply(accountId);
		
		// 不为空时设置缓存
		if (result != null) {
			// Null results are not cached, so each call dispatches again until a record exists.
			updateKey(result);
			LocalCacheUtil.setCacheByKey(CACHE_TYPE_RESOURCE_CLIENT, accountId, result);
		}
		return result;
	}
	
	/**
	 * 获取三方应用授权信息返回map格式
	 */
	public static Map<String,Object> findResourceClientInfoMap() {
		ThirdAppApplyDto thirdAppApplyDto = findResourceClientInfo();
		if(thirdAppApplyDto == null) {
			return null;
		}
		// The JSON round trip gives a map of the DTO's serialized properties; a missing record
		// returns null.
		return JSON.parseObject(JSON.toJSONString(thirdAppApplyDto), Map.class);
	}

	/**
	 * 使用云端帐套ID查询三方应用授权申请记录
	 * @param accountId 云端帐套ID
	 */
	private static ThirdAppApplyDto findThirdAppApply(String accountId) {
		// 校验accountId是否为空
		if(StringUtil.isEmpty(accountId)) {
			throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR, 
					"the accountId is null.", new Object[0]);
		}
		// dispatchApi
		Object invoke = DispatchApiServiceHelper.invokeApiService("kd.bos.openapi.servicehelper", 
				"api", "ThirdAppApplyClientService", "findThirdAppApply", new Object[] { accountId });

		return (ThirdAppApplyDto) invoke;
	}

	/**
	 * 删除本地缓存
	 */
	public static void removeCache(String accountId) {
		if (StringUtil.isNotEmpty(accountId)) {
			LocalCacheUtil.removeCacheByKey(CACHE_TYPE_RESOURCE_CLIENT, accountId);
		}
	}

    /**
     * Replaces the public key, access token and secret key in place with their EncryptUtil.decode
     * values, leaving empty fields alone; null input is ignored.
     */
    public static void updateKey(ThirdAppApplyDto thirdAppApplyDto) {
    	if (thirdAppApplyDto == null) {
    		return;
    	}
    	if (StringUtil.isNotEmpty(thirdAppApplyDto.getPublickey())) {
    		thirdAppApplyDto.setPublickey(EncryptUtil.decode(thirdAppApplyDto.getPublickey()));
    	}
    	
    	if (StringUtil.isNotEmpty(thirdAppApplyDto.getAccesstoken())) {
    		thirdAppApplyDto.setAccesstoken(EncryptUtil.decode(thirdAppApplyDto.getAccesstoken()));
    	}
    	
    	if (StringUtil.isNotEmpty(thirdAppApplyDto.getSecretKey())) {
    		thirdAppApplyDto.setSecretKey(EncryptUtil.decode(thirdAppApplyDto.getSecretKey()));
    	}
    	
    }
	
}
