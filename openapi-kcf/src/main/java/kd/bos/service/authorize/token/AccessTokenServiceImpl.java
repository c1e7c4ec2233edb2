/*
 * Issues and resolves tokens through the shared distributed cache. create builds a token, attaches
 * it to the authentication, and stores the whole authentication as JSON under a key prefix plus
 * the token; load reverses that lookup and rejects missing or expired entries. App tokens and
 * access tokens share one cache type but use different prefixes, so an app token is found only by
 * loadAppAuthentication and an access token only by loadAuthentication.
 */
package kd.bos.service.authorize.token;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.security.ApiAuthConstant;
import kd.bos.service.authorize.model.AccessTokenInfo;
import kd.bos.service.authorize.model.ApiCommonResult;
import kd.bos.service.authorize.model.OAuth2Authentication;

/**
 * 令牌存放在分布式缓存中（随认证一起，缓存时长即有效期）。令牌为 数据中心_随机串，
 * 有效期取系统属性 OpenApi.TokenExpireSeconds，默认7200秒
 */
public class AccessTokenServiceImpl implements AccessTokenService {

    /**
     * Key prefix that keeps app tokens apart from access tokens within the same cache type.
     */
    private static final String APP_TOKEN_KEY_PREFIX = "APP_TOKEN_KEY_";

    @Override
    public ApiCommonResult<String> getAccountIdByToken(OAuth2Authentication authentication) {
        ApiCommonResult<OAuth2Authentication> loaded = loadAuthentication(authentication);
        // Success is rewrapped with code 0 and the loaded message; failure keeps the loaded code,
        // so a bad token gives load's 401.
        ApiCommonResult<String> result = loaded.getStatus() ? ApiCommonResult.getSuccessResult("0", loaded.getMessage())
                : ApiCommonResult.getFailResult(loaded.getCode(), loaded.getMessage());
        // The account id is read only on success, so data is null on any failure.
        result.setData(loaded.getStatus() ? loaded.getData().getAccountId() : null);
        return result;
    }

    @Override
    public ApiCommonResult<AccessTokenInfo> createAppToken(OAuth2Authentication authentication) {
        return create(APP_TOKEN_KEY_PREFIX, authentication);
    }

    @Override
    public ApiCommonResult<AccessTokenInfo> createAccessToken(OAuth2Authentication authentication) {
        // Only access tokens need a user; app tokens skip this check, which runs before create's
        // account and app check.
        if (authentication.getUserId() == null) {
            return ApiCommonResult.getFailResult(ApiErrorCode.Data_Invalid.getStatusCode(),
                    ResManager.loadKDString("访问令牌缺少用户。", "AccessTokenServiceImpl_0", ResSystemType.KCF.getType()));
        }
        return create(ApiAuthConstant.ACCESS_TOKEN_KEY_PREFIX, authentication);
    }

    @Override
    public ApiCommonResult<OAuth2Authentication> loadAppAuthentication(OAuth2Authentication authentication) {
        return load(APP_TOKEN_KEY_PREFIX, authentication);
    }

    @Override
    public ApiCommonResult<OAuth2Authentication> loadAuthentication(OAuth2Authentication authentication) {
        return load(ApiAuthConstant.ACCESS_TOKEN_KEY_PREFIX, authentication);
    }

    private ApiCommonResult<AccessTokenInfo> create(String keyPrefix, OAuth2Authentication authentication) {
        if (StringUtil.isEmpty(authentication.getAccountId()) || StringUtil.isEmpty(authentication.getThirdAppNumber())) {
            return ApiCommonResult.getFailResult(ApiErrorCode.Data_Invalid.getStatusCode(),
                    ResManager.loadKDString("令牌缺少数据中心或第三方应用。", "AccessTokenServiceImpl_1", ResSystemType.KCF.getType()));
        }
        // Integer.getInteger reads a JVM system property and falls back to 7200 when it is unset
        // or not a number; e.g. 3600 gives a cache TTL of 3600 s and an expire time one hour
        // ahead.
        int seconds = Integer.getInteger("OpenApi.TokenExpireSeconds", 7200);
        AccessTokenInfo token = new AccessTokenInfo();
        // e.g. account 100001 gives "100001_" followed by the 32 hex digits of a UUID with its
        // dashes removed.
        token.setToken(authentication.getAccountId() + "_" + UUID.randomUUID().toString().replace("-", ""));
        // 1000L forces long arithmetic, so a large seconds value does not overflow int before the
        // addition.
        token.setExpireTime(System.currentTimeMillis() + seconds * 1000L);
        // The token is set before serializing, so the stored JSON carries the expire time that
        // load checks; the caller's object is changed as well.
        authentication.setToken(token);
        // The cache TTL equals the token lifetime in seconds.
        getCache().put(ApiAuthConstant.CACHE_TYPE_OPENAPI_AUTH_ACCESS_TOKEN, keyPrefix + token.getToken(),
                JSON.toJSONString(authentication), seconds, TimeUnit.SECONDS);
        ApiCommonResult<AccessTokenInfo> result = ApiCommonResult.getSuccessResult("0", null);
        result.setData(token);
        return result;
    }

    private ApiCommonResult<OAuth2Authentication> load(String keyPrefix, OAuth2Authentication authentication) {
        // A null authentication, null token info or empty token string skips the cache and leads
        // to the 401 result.
        String token = authentication == null || authentication.getToken() == null ? null : authentication.getToken().getToken();
        String text = StringUtil.isEmpty(token) ? null
                : (String) getCache().get(ApiAuthConstant.CACHE_TYPE_OPENAPI_AUTH_ACCESS_TOKEN, keyPrefix + token);
        OAuth2Authentication stored = text == null ? null : JSON.parseObject(text, OAuth2Authentication.class);
        // create always sets the token before storing, so stored.getToken() is present for entries
        // it wrote; an expire time equal to now already counts as expired.
        if (stored == null || stored.getToken().getExpireTime() <= System.currentTimeMillis()) {
            return ApiCommonResult.getFailResult(ApiErrorCode.HTTP_UNAUTHORIZED.getStatusCode(),
                    ResManager.loadKDString("令牌无效或已过期。", "AccessTokenServiceImpl_2", ResSystemType.KCF.getType()));
        }
        ApiCommonResult<OAuth2Authentication> result = ApiCommonResult.getSuccessResult("0", null);
        result.setData(stored);
        return result;
    }

    private static DistributeSessionlessCache getCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(ApiAuthConstant.CACHE_OPENAPI_AUTH,
                new DistributeCacheHAPolicy(true, true));
    }
}
