/*
 * Thin static wrapper over a distributed sessionless cache, with one cache per account named
 * "OpenApiDisCache" followed by the account id. Overloads without an accountId use the current
 * RequestContext account. Others target an explicit account. Values are stored and read as
 * Strings. The default expiry is 1800 seconds (30 minutes) unless a timeout is passed.
 */
package kd.bos.openapi.base.util;

import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;

public class DistributeCacheUtil {

    //默认缓存键值有效期（单位：S）
    private static final int CACHE_TIME_OUT = 1800;

    private static DistributeSessionlessCache getCache(){
        return getCache(RequestContext.get().getAccountId());
    }

    private static DistributeSessionlessCache getCache(String accountId){
        // String.concat throws NullPointerException when accountId is null.
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("OpenApiDisCache".concat(accountId),new DistributeCacheHAPolicy(true,true));
    }

    public static String getCacheByKey(String cacheType,String key){
        // The cast expects a String value, which is what every put in this class stores.
        return (String) getCache().get(cacheType,key);
    }

    public static void setCacheByKey(String cacheType,String key,String value){
        getCache().put(cacheType,key,value,CACHE_TIME_OUT, TimeUnit.SECONDS);
    }

    /**
     * Unlike the other setters, this one lets the caller choose the time unit.
     */
    public static void setCacheByKey(String cacheType,String key,String value,int timeOut,TimeUnit timeUnit){
        getCache().put(cacheType,key,value,timeOut,timeUnit);
    }

    public static void removeCacheByKey(String cacheType,String key){
        getCache().remove(cacheType,key);
    }

    public static String getCacheByKey(String cacheType,String key,String accountId){
        return  (String)getCache(accountId).get(cacheType,key);
    }

    public static void setCacheByKey(String cacheType,String key,String value,String accountId){
        getCache(accountId).put(cacheType,key,value,CACHE_TIME_OUT,TimeUnit.SECONDS);
    }

    /**
     * The timeout is always interpreted in seconds.
     */
    public static void setCacheByKey(String cacheType,String key,String value,String accountId,int timeOut){
        getCache(accountId).put(cacheType,key,value,timeOut,TimeUnit.SECONDS);
    }

    public static void removeCacheByKey(String cacheType,String key,String accountId){
        getCache(accountId).remove(cacheType,key);
    }

    public static boolean isEnable(String accountId){
        return getCache(accountId).isAvailable();
    }

    /**
     * Returns the counter value from the cache's inc, with timeSecond passed as the expiry
     * argument.
     */
    public static long inc(String key,String accountId,int timeSecond){
        return getCache(accountId).inc(key,timeSecond);
    }
}
