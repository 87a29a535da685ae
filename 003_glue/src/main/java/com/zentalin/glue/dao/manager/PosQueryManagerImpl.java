/*
 * Caches query definitions by id in the "_sql-region" region of a PosCacheManager. All of them are
 * loaded once in the constructor through the PosCacheLoader, and getQueryDefinition then answers
 * from the cache. Both collaborators must be passed to the constructor because the load happens
 * there; the setters only affect later calls.
 */
package com.zentalin.glue.dao.manager;

import com.zentalin.glue.cache.PosCacheLoader;
import com.zentalin.glue.cache.PosCacheManager;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

import java.util.Iterator;
import java.util.Map;

/**
 * 쿼리문을 메모리에 Caching 해 놓기 위한 QueryManager.
 *
 */
public class PosQueryManagerImpl implements PosQueryManager {

	protected static final String REGION = "_sql-region";

	protected static final String KEY = "queryDef";

	protected PosCacheManager cacheManager;

	protected PosCacheLoader queryLoader;

	protected Object syncLock = new Object();

	protected boolean isLoaded = false;

	protected PosLog log;

	public PosQueryManagerImpl(PosCacheManager cacheManager, PosCacheLoader queryLoader) {
		this.log = PosLogFactory.getLogger(getClass());
		this.cacheManager = cacheManager;
		this.queryLoader = queryLoader;
		synchronized (syncLock) {
			if (!isLoaded) {
				try {
					loadAllQueryDefinitions();
				} catch (Throwable e) {
					log.logFatal(new StringBuffer("Fail to load query definitions: ").append(e.getMessage()).toString(), e);
				} finally {
					// isLoaded is set even when loading fails, so a failed load is only logged and
					// the manager starts with whatever entries reached the cache.
					isLoaded = true;
				}
			}
		}
	}

	public void setCacheManager(PosCacheManager cacheManager) {
		this.cacheManager = cacheManager;
	}

	public PosCacheManager getCacheManager() {
		return cacheManager;
	}

	public void setCacheLoader(PosCacheLoader queryLoader) {
		this.queryLoader = queryLoader;
	}

	public PosQueryDefinition getQueryDefinition(String id) {
		return (PosQueryDefinition) cacheManager.getCacheObject(id, REGION);
	}

	@SuppressWarnings("unchecked")
	protected void loadAllQueryDefinitions() {
		// The loader returns one map of id to PosQueryDefinition covering all files; KEY and
		// REGION are passed as its key and region.
		Map queryDefMap = (Map) queryLoader.loadCacheObject(KEY, REGION);
		Iterator it = queryDefMap.keySet().iterator();

		while (it.hasNext()) {
			Object key = it.next();
			// An id already in the region keeps its existing definition; the new one is logged and
			// skipped, so the first definition cached wins.
			if (cacheManager.getCacheObject(key, REGION) != null) {
				log.logFatal(new StringBuffer("The Key [").append(key).append("] is duplicated!").toString());
				continue;
			}
			cacheManager.putCacheObject(key, queryDefMap.get(key), REGION);
		}
	}
}
