/*
 * Builds one reply of the scheduler server, with a status code, a content type and body text,
 * which ResponseEncoder turns into bytes.
 */
package com.zentalin.glue.scheduling.server;

/**
 * HTTP response written to the session and encoded by PosHttpServerProtocolCodecFactory.
 */
public class PosHttpResponseMessage {

	private int responseCode = 200;

	private String contentType = "text/plain";

	/**
	 * Text is appended in order and sent by ResponseEncoder as UTF-8.
	 */
	private StringBuffer body = new StringBuffer();

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getContentType() {
		return contentType;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void appendBody(String text) {
		body.append(text);
	}

	public String getBody() {
		return body.toString();
	}
}
