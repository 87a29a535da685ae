/*
 * Region-based object cache contract covering get, put, presence check, removal and clearing. Each
 * operation has an overload that omits the region and uses a default one. The three-argument get
 * can fill a miss from a PosCacheLoader.
 */
package com.zentalin.glue.cache;

public interface PosCacheManager {

	public static final String CACHE_MGR_BEAN_ID = "cacheManager";

	public Object getCacheObject(Object key);

	public Object getCacheObject(Object key, String region);

	public Object getCacheObject(Object key, String region, PosCacheLoader loader);

	public void putCacheObject(Object key, Object obj);

	public void putCacheObject(Object key, Object obj, String region);

	public boolean isPresent(Object key);

	public boolean isPresent(Object key, String region);

	public void removeCacheObject(Object key);

	public void removeCacheObject(Object key, String region);

	public void clear();

	public void clear(String region);
}
