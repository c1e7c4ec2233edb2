/*
 * Thin wrapper over the platform local memory cache. Each call resolves the cache for region
 * OpenAPI plus accountId and the given type, then gets, puts or removes one key. The token helpers
 * use the current request's accountId, so they need a RequestContext on the calling thread.
 */
package kd.bos.openapi.common.util;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;

/**
 * 按数据中心分区的本地对象缓存：分区 OpenAPI + accountId，类型为缓存类型
 */
public class CacheUtil {

    private static final String REGION = "OpenAPI";
    private static final String TOKEN_TYPE = "unittest";
    private static final String TOKEN_KEY = "access_token";

    public static Object getCacheByKey(String cacheType, String key, String accountId) {
        // All three key helpers pass a 3600-second timeout.
        return getLocalMemoryCache(cacheType, 3600, accountId).get(key);
    }

    public static void setCacheByKey(String cacheType, String key, Object value, String accountId) {
        getLocalMemoryCache(cacheType, 3600, accountId).put(key, value);
    }

    public static void removeCacheByKey(String cacheType, String key, String accountId) {
        getLocalMemoryCache(cacheType, 3600, accountId).remove(key);
    }

    /**
     * 同一数据中心与类型得到同一缓存，超时时间取第一次创建时的值（秒）
     */
    public static LocalMemoryCache getLocalMemoryCache(String cacheType, int timeoutSeconds, String accountId) {
        CacheConfigInfo config = new CacheConfigInfo();
        config.setTimeout(timeoutSeconds);
        // A new config is built on every call. String.valueOf makes a null accountId give the
        // region OpenAPInull rather than an exception.
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(REGION.concat(String.valueOf(accountId)), cacheType, config);
    }

    /**
     * 当前数据中心缓存的测试应用 access token；没有时为 null
     */
    public static String getCacheToken() {
        return (String) getCacheByKey(TOKEN_TYPE, TOKEN_KEY, RequestContext.get().getAccountId());
    }

    /**
     * 缓存测试应用的 access token（一小时）；空串清除
     */
    public static void cacheBuilder(String token) {
        // Both null and empty clear the cached token instead of storing it.
        if (StringUtil.isEmpty(token)) {
            removeCacheByKey(TOKEN_TYPE, TOKEN_KEY, RequestContext.get().getAccountId());
        } else {
            setCacheByKey(TOKEN_TYPE, TOKEN_KEY, token, RequestContext.get().getAccountId());
        }
    }
}
