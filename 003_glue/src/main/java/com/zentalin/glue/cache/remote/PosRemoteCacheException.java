/*
 * Cache exception raised when a remote node reports that it could not process a cache event.
 */
package com.zentalin.glue.cache.remote;

import com.zentalin.glue.cache.PosCacheException;

public class PosRemoteCacheException extends PosCacheException {

	public PosRemoteCacheException(String s) {
		super(s);
	}

	public PosRemoteCacheException(String s, Throwable throwable) {
		super(s, throwable);
	}
}
