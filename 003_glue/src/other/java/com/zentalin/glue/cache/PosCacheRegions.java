/*
 * Cache region names; DEFAULT_REGION holds the same string that PosCacheManagerJCS uses as its
 * default region.
 */
package com.zentalin.glue.cache;

public interface PosCacheRegions {

	public static final String DEFAULT_REGION = "_default-region";

	public static final String SQL_REGION = "_sql-region";

	public static final String MESSAGE_DEFINITION_REGION = "_message-definition-region";

	public static final String SERVICE_REGION = "_service-region";

	public static final String COLUMN_REGION = "_column-region";
}
