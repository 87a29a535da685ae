/*
 * Sends a cache event, returns a result string and defines numeric status codes.
 */
package com.zentalin.glue.cache.remote;

public interface PosCacheEventSender {

	public static final int SUCCESS = 700;

	public static final int FAILURE = 800;

	public static final int NOT_EXIST = 750;

	public String sendEvent(PosCacheEvent event);
}
