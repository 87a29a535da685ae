package com.zentalin.glue.scheduling.server;

import java.util.HashMap;
import java.util.Map;

/**
 * HTTP request decoded by PosHttpServerProtocolCodecFactory. Header names map to String[] values;
 * request parameters (query string and form body) are kept in the same map under "@" + name.
 */
public class PosHttpRequestMessage {

	private Map headers = new HashMap();

	public Map getHeaders() {
		return headers;
	}

	public void setHeaders(Map headers) {
		this.headers = headers;
	}

	/**
	 * First value of the request parameter, null when the request does not have it.
	 */
	public String getParameter(String name) {
		String[] values = (String[]) headers.get("@" + name);
		return (values == null || values.length == 0) ? null : values[0];
	}

	public String toString() {
		return "PosHttpRequestMessage" + headers.keySet();
	}
}
