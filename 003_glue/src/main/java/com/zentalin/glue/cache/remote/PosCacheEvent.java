package com.zentalin.glue.cache.remote;

import java.io.Serializable;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class PosCacheEvent implements Serializable {

	private static final long serialVersionUID = 6152415941487530712L;

	public static final int GET = 0;

	public static final int PUT = GET + 1;

	public static final int DELETE = PUT + 1;

	public static final String REGION_NAME = "__region_name__";

	public static final String CACHE_KEY = "__cache_key__";

	public static final String REQUESTOR = "__requestor__";

	private String regionName;

	private String cacheKey;

	private String requestor;

	private int eventType;

	public PosCacheEvent(String cacheKey, String region) {
		this.regionName = region;
		this.cacheKey = cacheKey;
		this.eventType = PosCacheEvent.DELETE;
	}

	public PosCacheEvent(String region, String cacheKey, int eventType) {
		this(cacheKey, region);
		this.eventType = eventType;
	}

	/**
	 * @return the region
	 */
	public String getRegionName() {
		return regionName;
	}

	/**
	 * @param region
	 *            the region to set
	 */
	public void setRegionName(String region) {
		this.regionName = region;
	}

	/**
	 * @return the cacheKey
	 */
	public String getCacheKey() {
		return cacheKey;
	}

	/**
	 * @param cacheKey
	 *            the cacheKey to set
	 */
	public void setCacheKey(String cacheKey) {
		this.cacheKey = cacheKey;
	}

	/**
	 * @return the eventType
	 */
	public int getEventType() {
		return eventType;
	}

	/**
	 * @param eventType
	 *            the eventType to set
	 */
	public void setEventType(int eventType) {
		this.eventType = eventType;
	}

	/**
	 * @return the requester
	 */
	public String getRequestor() {
		return requestor;
	}

	/**
	 * @param requester
	 *            the requester to set
	 */
	public void setRequestor(String requester) {
		this.requestor = requester;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return ToStringBuilder.reflectionToString(this,
				ToStringStyle.DEFAULT_STYLE);
	}
}
