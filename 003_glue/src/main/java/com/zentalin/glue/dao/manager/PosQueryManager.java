package com.zentalin.glue.dao.manager;

import com.zentalin.glue.cache.PosCacheManager;

/**
 * Resolves a query ID to its definition loaded from the query files.
 */
public interface PosQueryManager {

	/**
	 * 
	 * @param queryID queryID
	 * @return PosQueryDefinition 객체 정보
	 */
	public abstract PosQueryDefinition getQueryDefinition(String queryID);

	/**
	 * @return the cache manager holding the query definitions
	 */
	public abstract PosCacheManager getCacheManager();
}
