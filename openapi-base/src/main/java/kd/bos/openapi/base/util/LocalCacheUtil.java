/*
 * Wraps local memory caches under the region OpenApiLocalCache, one cache per type string. Every
 * access records its type in TYPES, so remove can sweep a key out of every type this node has
 * used. clear(Class) and removeApiModelCache address partitions by fully qualified class name.
 */
package kd.bos.openapi.base.util;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.openapi.base.model.ApiModel;

/**
 * 本节点内存中的对象缓存，按类型分区，不在节点间共享
 */
public class LocalCacheUtil {

    /**
     * This is a concurrent set because types are added from any thread that touches the cache;
     * entries are only ever added.
     */
    private static final Set<String> TYPES = ConcurrentHashMap.newKeySet();

    private static LocalMemoryCache getCache(String type) {
        TYPES.add(type);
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

    public static void clear(String type) {
        getCache(type).clear();
    }

    /** 类型为该类的类名 */
    public static void clear(Class<?> type) {
        clear(type.getName());
    }

    public static void removeApiModelCache(String urlformat) {
        removeCacheByKey(ApiModel.class.getName(), urlformat);
    }

    /** 清除各类型中以该键（如数据中心id）保存的对象 */
    public static void remove(String key) {
        TYPES.forEach(type -> removeCacheByKey(type, key));
    }
}
