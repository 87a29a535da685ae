package com.zentalin.glue.scheduling.remote;

import com.zentalin.glue.PosException;
import com.zentalin.glue.scheduling.PosSchedulerConstants;
import com.zentalin.glue.scheduling.PosSchedulerException;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethodRetryHandler;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;

/**
 * <p> 외부에서 Job 이벤트를 받아 이 시스템 내에서 Job을 수행하려하는 경우 Http(http://) url 을 이용하여 sending할 수 있다.<br>
 * 특히 Http 스펙으로 정의된  PosJobEventSender 가아래 PosHttpJobEventSender 이다.<br> 
 * Sending request시 target url 정보가 필요하다.<br> target-url정보가 null이면 PosSchedulerException을 던진다.<br>
 * target-url을 넘기지 않으면 jvm 속성인 glue.scheduler.server.targeturl 값을 가져오고 지정되어 있지 않다면  PosSchedulerException 을  던진다.<p>
 *
 * @see PosHttpJobEventReceiver
 * @see PosJobDefinition
 */
public class PosHttpJobEventSender implements PosJobEventSender {

	protected static final String	httpPrefix	= "http://";

	protected PosLog			log			= PosLogFactory.getLogger(this.getClass());

	private String			targetUrl;

	private String			address;											// localhost address

	private int				retryCount;

	//Charset
	private String			charset	= "EUC-KR";

	/**
	 * client를 생성한다.
	 */
	public PosHttpJobEventSender() {
		try {
			address = InetAddress.getLocalHost().getHostAddress();
			log.logInfo("Local host address :" + address);
		}
		catch (UnknownHostException e) {
			throw new PosException("Cannot get localhost address -"+ e.getMessage());
		}

		retryCount = 2;
		log.logInfo("Http request retry count :" + retryCount);
	}

	/**
	 * @return Returns the address.
	 */
	public String getAddress() {
		return address;
	}

	/**
	 * @param address The address to set.
	 */
	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * @return Returns the retryCount.
	 */
	public int getRetryCount() {
		return retryCount;
	}

	/**
	 * @param retryCount The retryCount to set.
	 */
	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}
    
	/**
	 * 지정된 targetUrl로 Job 이벤트를 POST 로 전송한다.
	 */
	public String sendJobEvent(PosJobDefinition jobDefinition, String targetUrl) {
		if (targetUrl == null) {
			throw new PosSchedulerException("Cannot sent JobEvent, 'scheduler server target url' is null");
		}

		if( targetUrl.indexOf(httpPrefix) == -1 && !targetUrl.startsWith("https://") ) {
			targetUrl = httpPrefix + targetUrl;
		}

		HttpClient client = new HttpClient();
		PostMethod postMethod = new PostMethod(targetUrl);

		postMethod.addRequestHeader("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
		postMethod.setRequestBody(buildNameValuePairs(jobDefinition));

		HttpMethodRetryHandler defaultretryhandler = new DefaultHttpMethodRetryHandler(retryCount, false);
		postMethod.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, defaultretryhandler);

		String word = null;
		try {
			// Execute the method.
			int statusCode = client.executeMethod(postMethod);

			if (statusCode != 700) {
				log.logError("Method failed: " + postMethod.getStatusLine());
			}

			// Read the response body.
			word = new String(postMethod.getResponseBody());
			log.logInfo("Response Body :" + word);
			log.logInfo("Status Line :" + postMethod.getStatusLine());

		}
		catch (HttpException e) {
			// Something went wrong at the http transport layer
			throw new PosException("Fatal protocol violation: " + e.getMessage(), e);
		}
		catch (IOException e) {
			// Something went wrong at the network level
			throw new PosException("Fatal transport error: " + e.getMessage(), e);
		}
		finally {
			// Release the connection.
			postMethod.releaseConnection();
		}
		//return the result of server
		return word;
	}

    /**
     * targetUrl이  null이면, System property 값을 참고한다. 
     * @throws PosSchedulerException If the system property value does not set
     */
	public String sendJobEvent(PosJobDefinition jobDefinition) {
		if (targetUrl == null) {
			String targetUrl = System.getProperty(PosSchedulerConstants.SCHEDULER_SERVER_TARGETURL);

			if (targetUrl == null) {
				throw new PosSchedulerException("Plz specify 'scheduler server target url' via java option: like that '-Dglue.scheduler.server.targeturl=127.0.0.1:8805/glue-scheduler'");
			}

			if( targetUrl.indexOf(httpPrefix) == -1 && !targetUrl.startsWith("https://") ) {
				this.targetUrl = httpPrefix + targetUrl;
			}
			else {
				this.targetUrl = targetUrl;
			}
		}

		log.logInfo("Scheduler Server Target URL : " + targetUrl);

		return this.sendJobEvent(jobDefinition, targetUrl);
	}
    
	/**
	 * jobDefinition의 parameter에 근간해서  NameValuePair arrays를 생성하고 반환한다..<p>
	 * @param jobDefinition 정보 객체 
	 * @return NameValuePair JobDefinition의 parameter 들에 대한 NameValuePair arrays 
	 */
	protected NameValuePair[] buildNameValuePairs(PosJobDefinition jobDefinition) {
		List list = new ArrayList();

		list.add(new NameValuePair(PosSchedulerConstants.REQUEST_ID, jobDefinition.getRequestId()));
		list.add(new NameValuePair(PosSchedulerConstants.JOB_NAME, jobDefinition.getJobName()));
		list.add(new NameValuePair(PosSchedulerConstants.CLIENT_IP, address));

		Map parameters = jobDefinition.getParameters();
		if (parameters != null) {
			if (parameters.size() > 0) {
				Iterator keyIterator = parameters.keySet().iterator();
				while (keyIterator.hasNext()) {
					Object key = keyIterator.next();
					Object value = parameters.get(key);

					String keyValue = "";
					if (value != null) {
						keyValue = value.toString();
					}

					list.add(new NameValuePair((PosSchedulerConstants.PARAM_PREFIX + key), keyValue));
				}
			}
		}

		if (log.isDebugEnabled()) {
			log.logDebug(list);
		}

		return (NameValuePair[]) list.toArray(new NameValuePair[list.size()]);
	}

	/**
	 * @return Returns the charset.
	 */
	public String getCharset() {
		return charset;
	}

	/**
	 * @param charset The charset to set.
	 */
	public void setCharset(String charset) {
		this.charset = charset;
	}

}
