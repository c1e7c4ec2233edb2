/*
 * Keeps a per-account local memory map from API service id (fid) to an ApiUriModel built from that
 * service's URL format (furlformat). The map is stored under one cache key with a seven-day
 * timeout. The first read of an empty cache loads every row of t_open_apiservice under a lock,
 * with a double-checked lookup. Updates fetch the map, change one entry and store it again.
 * Removal drops a single field.
 */
package kd.bos.openapi.base.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.openapi.common.model.ApiUriModel;
import kd.bos.openapi.common.util.CacheUtil;

public class ApiUriModelCacheUtil
{
	private static LocalMemoryCache getLocalMemoryCache(){
		return getLocalMemoryCache(ApiUriModel.class.getName());
	}

	private static LocalMemoryCache getLocalMemoryCache(String cacheType){
		// The cache is scoped by the current request's account id, so each account has its own
		// map.
		return CacheUtil.getLocalMemoryCache(cacheType, TIME_OUT_IN_SECONDS,RequestContext.get().getAccountId());
	}
	
	private static final String API_URI_MODEL = "ApiUriModel_Key";

    /**
     * 60*60*24*7 = 604800 seconds, which is seven days.
     */
    private static final int TIME_OUT_IN_SECONDS = 60 * 60 * 24 * 7;
	/**
	 * 删除和设置ApiUriModel缓存
	 * id:	唯一Id
	 * uriPattern：UriFormat
	 */
	public static void removeAndSetApiUriModelCache(String id, String uriPattern){
		// On a cold cache this first loads the whole table, then adds or replaces the entry.
		Map<String, ApiUriModel> map = getAllApiUriModelCache();
		map.put(id, new ApiUriModel(uriPattern));
		getLocalMemoryCache().put(API_URI_MODEL, map);
	}

	/**
	 * 移除ApiUriModel缓存
	 * id:	唯一Id
	 */
	public  static void removeApiUriModelCache(String id){
		getLocalMemoryCache().removeMapFields(API_URI_MODEL, new String[]{id});
	}

	/**
	 * One static lock is shared by all accounts, so concurrent cold loads for different accounts
	 * run one after another.
	 */
	private static final ReentrantLock R_LOCK = new ReentrantLock();

	/**
	 * 获取ApiUriModel缓存
	 */
	public static Map<String, ApiUriModel> getAllApiUriModelCache()
	{
		Map<String, ApiUriModel> map = (Map<String, ApiUriModel>)getLocalMemoryCache().get(API_URI_MODEL);
		if(map != null)
			return map;

		R_LOCK.lock();
		try
		{
			map = (Map<String, ApiUriModel>)getLocalMemoryCache().get(API_URI_MODEL);
			// Checked again under the lock so that only one thread queries the database after a
			// miss.
			if(map == null)
			{
				map = new ConcurrentHashMap<>(16);
				DataSet dataSet = DB.queryDataSet(LocalCacheUtil.class.getName() + ".getAllApiUriModelCache", DBRoute.base, "select fid, furlformat from t_open_apiservice", new Object[0]);
				Throwable e = null;
				try
				{
					while (dataSet.hasNext())
					{
						Row row = dataSet.next();
						map.put(row.getString("fid"), new ApiUriModel(row.getString("furlformat")));
					}
					// The map is cached only after every row is read, so a failed read leaves the
					// cache empty.
					getLocalMemoryCache().put(API_URI_MODEL, map);
				}
				catch (Throwable thrown)
				{
					e = thrown;
					throw thrown;
				}finally {
					// Close errors are added as suppressed exceptions when a read error is already
					// propagating.
					if (dataSet != null)
					{
						if (e != null)
						{
							try {
								dataSet.close();
							} catch (Throwable closeError) {
								e.addSuppressed(closeError);
							}
						}
						else
						{
							dataSet.close();
						}
					}
				}
			}
		}finally {
			R_LOCK.unlock();
		}
		return map;
	}
}
