/*
 * Implements the cache manager on top of JCS, with one JCS cache per region name. Every operation
 * first resolves its region through getCacheRegion, which reuses a cache stored in the
 * PosCacheHolder or creates and stores a new one. As a result, even a remove, clear or presence
 * check on an unknown region creates that region. Overloads without a region use DEFAULT_REGION,
 * and a JCS CacheException is rethrown as PosException.
 */
package com.zentalin.glue.cache;

import com.zentalin.glue.PosException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.jcs.JCS;
import org.apache.jcs.access.exception.CacheException;

public class PosCacheManagerJCS implements PosCacheManager {

	protected Log logger = LogFactory.getLog(this.getClass());

	protected static final String DEFAULT_REGION = "_default-region";

	protected PosCacheHolder cacheHolder = PosCacheHolder.getInstance();

	/**
	 * Returns the cache of the region, creating and registering it if absent.
	 * 
	 * @param region
	 * @return
	 */
	private JCS getCacheRegion(String region) {
		JCS cache = (JCS) cacheHolder.getCache(region);

		if (cache == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Cache does not exist for region [" + region
						+ "]. Create new cache object");
			}

			try {
				cache = JCS.getInstance(region);
			} catch (CacheException e) {
				throw new PosException(e.getMessage(), e);
			}

			cacheHolder.putCache(region, cache);
		}
		return cache;
	}

	public Object getCacheObject(Object key) {
		return getCacheObject(key, DEFAULT_REGION, null);
	}

	public Object getCacheObject(Object key, String region) {
		return getCacheObject(key, region, null);
	}

	/**
	 * On a miss with a loader, a non-null loaded value is stored and returned. A null one leaves
	 * the cache unchanged and null is returned, so the loader runs again on the next call.
	 */
	public Object getCacheObject(Object key, String region, PosCacheLoader loader) {

		JCS cache = getCacheRegion(region);

		Object cached = cache.get(key);

		if (cached == null) {
			if (loader != null) {
				Object obj = loader.loadCacheObject(key, region);
				if (obj != null) {
					try {
						cache.put(key, obj);
					} catch (CacheException e) {
						throw new PosException(e.getMessage(), e);
					}

					return obj;
				}
			}
		}
		return cached;
	}

	public void putCacheObject(Object key, Object obj) {
		putCacheObject(key, obj, DEFAULT_REGION);
	}

	public void putCacheObject(Object key, Object obj, String region) {

		JCS cache = getCacheRegion(region);

		try {
			cache.put(key, obj);
		} catch (CacheException e) {
			throw new PosException(e.getMessage(), e);
		}
	}

	public boolean isPresent(Object key) {
		return isPresent(key, DEFAULT_REGION);
	}

	/**
	 * Uses a full get, so the answer matches what getCacheObject would return without a loader.
	 */
	public boolean isPresent(Object key, String region) {

		JCS cache = getCacheRegion(region);

		return cache.get(key) != null;
	}

	public void removeCacheObject(Object key) {
		removeCacheObject(key, DEFAULT_REGION);
	}

	public void removeCacheObject(Object key, String region) {

		JCS cache = getCacheRegion(region);
		try {
			cache.remove(key);
		} catch (CacheException e) {
			throw new PosException(e.getMessage(), e);
		}
	}

	public void clear() {
		clear(DEFAULT_REGION);
	}

	public void clear(String region) {
		JCS cache = getCacheRegion(region);
		try {
			cache.clear();
		} catch (CacheException e) {
			throw new PosException(e.getMessage(), e);
		}
	}
}
