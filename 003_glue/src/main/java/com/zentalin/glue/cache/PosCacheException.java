/*
 * Cache-layer exception that carries a message and, optionally, the underlying cause.
 */
package com.zentalin.glue.cache;

import com.zentalin.glue.PosException;

public class PosCacheException extends PosException {

	public PosCacheException(String s) {
		super(s);
	}

	public PosCacheException(String s, Throwable throwable) {
		super(s, throwable);
	}
}
