package com.zentalin.glue.dao.manager;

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
}
