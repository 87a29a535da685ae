/*
 * Removes cached objects in one or more regions for a requestor and returns an int.
 */
package com.zentalin.glue.cache.remote;

public interface PosCacheEventReceiver {

	public int removeCachedObject(String requestor, String region);

	public int removeCachedObject(String requestor, String[] regions);
}
