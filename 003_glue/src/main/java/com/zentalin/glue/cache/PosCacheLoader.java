/*
 * Supplies the value for a key missing from a named cache region.
 */
package com.zentalin.glue.cache;

import com.zentalin.glue.PosException;

public interface PosCacheLoader {

	public Object loadCacheObject(Object key, String region) throws PosException;
}
