package kd.bos.openapi.base.util;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;

/**
 * 本节点内存中的对象缓存，按类型分区，不在节点间共享
 */
public class LocalCacheUtil {

    private static LocalMemoryCache getCache(String type) {
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("OpenApiLocalCache", type, new CacheConfigInfo());
    }

    public static Object getCacheByKey(String type, String key) {
        return getCache(type).get(key);
    }

    public static void setCacheByKey(String type, String key, Object value) {
        getCache(type).put(key, value);
    }

    public static void removeCacheByKey(String type, String key) {
        getCache(type).remove(key);
    }
}
