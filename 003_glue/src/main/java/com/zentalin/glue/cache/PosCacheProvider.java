/*
 * Declares a cache region by name and reports failure as PosException.
 */
package com.zentalin.glue.cache;

import com.zentalin.glue.PosException;

public interface PosCacheProvider {

	public void defineCacheRegion(String region) throws PosException;
}
