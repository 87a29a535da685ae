/*
 * Sends a cache event as an HTTP form POST to every configured target URL. Spring calls
 * afterPropertiesSet once the properties are set; it requires at least one target URL, records
 * their count, takes this host's address as requestor and creates the HttpClient. sendEvent relies
 * on all of these. Each target is tried in turn, and the response bodies are joined into one
 * result string.
 */
package com.zentalin.glue.cache.remote;

import com.zentalin.glue.PosException;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.springframework.beans.factory.InitializingBean;

public class PosHttpCacheEventSender implements PosCacheEventSender,
		InitializingBean {

	protected PosLog log = PosLogFactory.getLogger(this.getClass());

	private HttpClient httpClient;

	private List targetUrls;

	private int targetCount = 0;

	/**
	 * Socket timeout in milliseconds, 15000 by default; it is cast to int when applied to a
	 * request.
	 */
	private long timeout = 15 * 1000;

	private String localAddress;

	/**
	 * Passed to DefaultHttpMethodRetryHandler, where zero means a failed request is not retried.
	 */
	private int requestRetryCount = 0;

	private static final String DELIMITER = "\\|";

	/**
	 * @return the targetUrl
	 */
	public List getTargetUrl() {
		return targetUrls;
	}

	/**
	 * @param targetUrl
	 *            the targetUrl to set
	 */
	public void setTargetUrl(List targetUrl) {
		this.targetUrls = targetUrl;
	}

	/**
	 * @return the timeout
	 */
	public long getTimeout() {
		return timeout;
	}

	/**
	 * @param timeout
	 *            the timeout to set
	 */
	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	/**
	 * @return the requestRetryCount
	 */
	public int getRequestRetryCount() {
		return requestRetryCount;
	}

	/**
	 * @param retryCount
	 *            the requestRetryCount to set
	 */
	public void setRequestRetryCount(int retryCount) {
		this.requestRetryCount = retryCount;
	}

	/* (non-Javadoc)
	 * @see com.zentalin.glue.cache.remote.PosCacheEventSender#sendEvent(com.zentalin.glue.cache.remote.PosCacheEvent)
	 */
	public String sendEvent(PosCacheEvent event) {

		// Holds one response body per target, at the same index as its URL in targetUrls.
		String[] code = new String[targetCount];

		event.setRequestor(localAddress);

		RuntimeException failure = null;

		// Every target is attempted even after one fails; only the first failure is rethrown,
		// after the loop, and later ones are dropped.
		for (int i = 0; i < targetCount; i++) {
			String targetUrl = (String) targetUrls.get(i);

			try {
				code[i] = sendEventInternal(event, targetUrl);
			} catch (RuntimeException e) {
				if (failure == null) {
					failure = e;
				}
			}
		}

		if (failure != null) {
			throw failure;
		}

		return concatResultCodes(code);
	}

	/**
	 * 
	 * @param event
	 * @param targetUrl
	 * @return
	 */
	protected String sendEventInternal(PosCacheEvent event, String targetUrl) {

		// The retry handler's false argument keeps a request that was already fully sent from
		// being retried.
		PostMethod postMethod = createPostMethod(event, targetUrl);

		postMethod.getParams().setParameter("http.method.retry-handler",
				new DefaultHttpMethodRetryHandler(requestRetryCount, false));

		postMethod.getParams().setParameter("http.socket.timeout",
				new Integer((int) timeout));

		String result = null;
		try {
			int statusCode = httpClient.executeMethod(postMethod);

			result = new String(postMethod.getResponseBody());

			// Only the status FAILURE (800) counts as an error here; any other status, including
			// standard HTTP errors, returns the body as the result.
			if (statusCode == PosCacheEventSender.FAILURE) {
				throw new PosRemoteCacheException(
						"Cannot remove remote cached object : target["
								+ targetUrl + "], event info["
								+ event.toString() + "], remote error message["
								+ result + "]");
			}

			log.logInfo("response:" + result);
			log.logInfo("status line:" + postMethod.getStatusLine());

		} catch (HttpException e) {
			throw new PosException(
					"Fatal protocol violation: " + e.getMessage(), e);
		} catch (IOException e) {
			throw new PosException("Fatal transport error: " + e.getMessage(),
					e);
		} catch (PosRemoteCacheException e) {
			throw e;
		} finally {
			postMethod.releaseConnection();
		}
		return result;
	}

	/**
	 * 
	 * @param event
	 * @param targetUrl
	 * @return
	 */
	protected PostMethod createPostMethod(PosCacheEvent event, String targetUrl) {

		PostMethod postMethod = new PostMethod(targetUrl);

		List parameters = new ArrayList(5);

		// These parameter names are the ones PosCacheEventServlet reads from the request.
		parameters.add(new NameValuePair(PosCacheEvent.CACHE_KEY, event
				.getCacheKey()));

		parameters.add(new NameValuePair(PosCacheEvent.REGION_NAME, event
				.getRegionName()));

		parameters.add(new NameValuePair(PosCacheEvent.REQUESTOR, event
				.getRequestor()));

		if (log.isDebugEnabled()) {
			log.logDebug("Cache Event Parameters :" + parameters);
		}

		postMethod.setRequestBody((NameValuePair[]) parameters
				.toArray(new NameValuePair[parameters.size()]));
		return postMethod;
	}

	/**
	 * 
	 * @param resultCodes
	 * @return
	 */
	private String concatResultCodes(String[] resultCodes) {

		// Builds text such as [urlA=700, urlB=700, ] from targetUrls and the codes in the same
		// order; this runs only when no target failed.
		StringBuffer sb = new StringBuffer(100);

		sb.append("[");

		for (int i = 0; i < resultCodes.length; i++) {
			sb.append(targetUrls.get(i)).append("=").append(resultCodes[i])
					.append(", ");
		}

		sb.append("]");
		return sb.toString();
	}

	/* (non-Javadoc)
	 * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
	 */
	public void afterPropertiesSet() throws Exception {

		// Without this check targetCount would stay 0, and sendEvent would send nothing.
		if (targetUrls == null || targetUrls.size() == 0) {
			throw new PosException(
					"Plz specify targetUrl in applicationContext.xml");
		}
		targetCount = targetUrls.size();

		logTargetUrl();

		initializeLocalAddress();

		httpClient = new HttpClient();
	}

	/**
	 * @throws UnknownHostException
	 */
	private void initializeLocalAddress() throws UnknownHostException {
		// The requestor sent with each event is this host's IP address as text.
		localAddress = InetAddress.getLocalHost().getHostAddress();
		log.logInfo("Local host address :" + localAddress);
	}

	private void logTargetUrl() {
		for (int i = 0, end = targetUrls.size(); i < end; i++) {
			log.logInfo("Remote target URLs [" + targetUrls.get(i) + "]");
		}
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
