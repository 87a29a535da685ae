/*
 * Client side of remote job firing: posts a job definition as a form to the scheduler server's URL
 * and returns the response body. The constructor fixes the URL from a system property, the local
 * address to report as client_ip, and a retry count of 2. sendJobEvent then builds a POST through
 * createPostMethod, runs it and releases its connection.
 */
package com.zentalin.glue.scheduling.remote;

import com.zentalin.glue.PosException;
import com.zentalin.glue.scheduling.PosSchedulerException;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;

public class PosHttpJobEventSender implements PosJobEventSender {

	protected PosLog log = PosLogFactory.getLogger(getClass());
	
	protected static final String HTTP_PREFIX = "http://";
	private String targetUrl;
	private String address;
	private int retryCount;
	
	/**
	 * Named in the Content-Type header of every POST.
	 */
	private String charset = "euc-kr";

	public PosHttpJobEventSender() {
		try {
			// Sent as client_ip on every request, in place of the clientIp held by the job
			// definition.
			address = InetAddress.getLocalHost().getHostAddress();
			log.logInfo("Local host address :" + address);
		} catch (UnknownHostException e) {
			throw new PosException("Cannot get localhost address -" + e.getMessage());
		}
		
		String tempTargetUrl = System.getProperty("glue.scheduler.server.targeturl");
		if(tempTargetUrl == null)
			throw new PosSchedulerException("Plz specify 'scheduler server target url' via java option: like that '-Dglue.scheduler.server.targeturl=127.0.0.1:8805/glue-scheduler'");
		
		if(tempTargetUrl.indexOf(HTTP_PREFIX) == -1 && !tempTargetUrl.regionMatches(true, 0, "https://", 0, 8))
			tempTargetUrl = HTTP_PREFIX + tempTargetUrl;
		this.targetUrl = tempTargetUrl;
		
		log.logInfo("Scheduler Server Target URL : " + this.targetUrl);
		this.retryCount = 2;
		log.logInfo("Http request retry count :" + retryCount);
	}

	public String getTargetUrl() {
		return targetUrl;
	}

	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public String sendJobEvent(PosJobDefinition jobDefinition) {
		// A new client is made for each call, so no connection state is kept between events.
		HttpClient client = new HttpClient();
		PostMethod method = createPostMethod(jobDefinition);
		// The handler retries up to retryCount times and does not resend a request that was
		// already fully sent.
		method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
				new DefaultHttpMethodRetryHandler(retryCount, false));

		String monitorMessage = null;
		try {
			int statusCode = client.executeMethod(method);

			// Any code other than 700 is only logged; the body is still read and returned to the
			// caller.
			if (statusCode != 700) {
				log.logError("Method failed: " + method.getStatusLine());
			}
			// The bytes are decoded with the platform default charset.
			monitorMessage = new String(method.getResponseBody());
			log.logInfo("Response Body :" + monitorMessage);
			log.logInfo("Status Line :" + method.getStatusLine());
		} catch (HttpException e) {
			// Protocol and I/O failures surface as an unchecked PosException with the cause
			// attached.
			throw new PosException("Fatal protocol violation: " + e.getMessage(), e);
		} catch (IOException e) {
			throw new PosException("Fatal transport error: " + e.getMessage(), e);
		} finally {
			method.releaseConnection();
		}
		return monitorMessage;
	}

	protected PostMethod createPostMethod(PosJobDefinition jobDefinition) {

		PostMethod method = new PostMethod(targetUrl);

		method.addRequestHeader("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
		List<NameValuePair> valueList = new ArrayList<NameValuePair>();
		valueList.add(new NameValuePair("request_id", jobDefinition.getRequestId()));
		valueList.add(new NameValuePair("job_name", jobDefinition.getJobName()));
		valueList.add(new NameValuePair("client_ip", this.address));
		
		Map params = jobDefinition.getParameters();
		if(params != null && params.size() > 0) {
			for(Object key : params.keySet()) {
				Object value = params.get(key);
				String strVal = (value != null)?value.toString():"";
				// Each parameter becomes a field named jobParam- plus its key, with null values
				// sent as empty text; {shop: null} is sent as jobParam-shop=.
				valueList.add(new NameValuePair("jobParam-" + key, strVal));
			}
		}

		if(log.isDebugEnabled())
			log.logDebug(valueList);
		
		method.setRequestBody((NameValuePair[]) valueList.toArray(
				new NameValuePair[valueList.size()]));

		return method;
	}

	@SuppressWarnings("unused")
	private NameValuePair[] encodeNameValuePairs(NameValuePair[] values) {
		if(values == null || values.length == 0) return values;
		
		for(int i = 0 ; i < values.length ; i++) {
			String value = values[i].getValue();
			try {
				values[i].setValue(URLEncoder.encode(value, this.charset));
			} catch (UnsupportedEncodingException e) {
				log.logWarn("Fail to encode value[" + value + "] - " + e.getMessage());
			}
		}
		return values;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}
}
