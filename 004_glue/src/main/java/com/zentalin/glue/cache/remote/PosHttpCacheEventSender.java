/*
 * Broadcasts a cache invalidation event to every configured target URL by HTTP POST.
 * afterPropertiesSet must run first: it checks the URL list, fixes targetCount, records the local
 * host address used as requestor and creates the HttpClient. sendEvent posts to each target in
 * list order and keeps going past failures. Once all have been tried it rethrows the first
 * failure, or otherwise returns a summary pairing each URL with its response body. sendToTarget
 * applies the retry and socket-timeout settings per request and releases the connection whether or
 * not the request succeeded.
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

/**
 * <code>PosHttpCacheEventSender</code> 
 * <p><code>PosRemoteCacheManagerJCS</code>로 부터 호출되는 HTTP 프로토콜을 이용하여
 * Remote 위치의 <code>PosCacheEventServlet</code>을 호출하는 역할을 수행
 */
public class PosHttpCacheEventSender implements PosCacheEventSender, InitializingBean {

    /** logger 선언 */
    protected PosLog logger = PosLogFactory.getLogger(getClass());

    /** 이벤트 전송에 사용하는 HTTP 클라이언트 */
    private HttpClient httpClient;

    /** Invalidation 요청을 전송할 원격 어플리케이션들의 URL */
    private List targetUrl;

    /** Invalidation 요청을 전송할 원격 어플리케이션의 갯수 */
    private int targetCount = 0;

    /** 기본값 15초 */
    private long timeout = 15000;

    /** 현재 Application 이 호스팅되는 인터페이스 IP */
    private String localAddress;

    /** Retry Count */
    private int requestRetryCount = 0;

    /**
     * @return Returns the targetUrl.
     */
    public List getTargetUrl() {
        return targetUrl;
    }

    /**
     * @param targetUrl The targetUrl to set.
     */
    public void setTargetUrl(List targetUrl) {
        // targetCount is derived from this list only in afterPropertiesSet, so the send loop keeps
        // using the count taken then.
        this.targetUrl = targetUrl;
    }

    /**
     * @return Returns the timeout.
     */
    public long getTimeout() {
        return timeout;
    }

    /**
     * @param timeout The timeout to set.
     */
    public void setTimeout(long timeout) {
        // Milliseconds, 15000 by default; sendToTarget casts the value to int for the socket
        // timeout.
        this.timeout = timeout;
    }

    /**
     * @return Returns the requestRetryCount.
     */
    public int getRequestRetryCount() {
        return requestRetryCount;
    }

    /**
     * @param requestRetryCount The requestRetryCount to set.
     */
    public void setRequestRetryCount(int requestRetyCount) {
        // Passed to DefaultHttpMethodRetryHandler as its retry count, with resending of
        // already-sent requests disabled; 0 means one attempt.
        this.requestRetryCount = requestRetyCount;
    }

    /**
     * <code>PosCacheEvent</code>를 현재 등록된 Target URL 에 전송하고 응답 결과를 반환
     *
     * @see com.zentalin.glue.cache.remote.PosCacheEventSender#sendEvent(com.zentalin.glue.cache.remote.PosCacheEvent)
     */
    public String sendEvent(PosCacheEvent event) {

        // Sized from targetCount; before afterPropertiesSet that is 0, so nothing is sent and "[]"
        // is returned.
        String result[] = new String[targetCount];

        // The requestor is overwritten on the caller's event object with this host's address, so
        // every target gets the same value.
        event.setRequestor(localAddress);

        RuntimeException failure = null;

        for (int i = 0; i < targetCount; i++) {
            try {
                result[i] = this.sendToTarget(event, (String) targetUrl.get(i));
            } catch (RuntimeException e) {
                // Only the first failure is kept, but all targets are still tried. For example,
                // with three targets where the second and third fail, the third is still posted
                // and the second's exception is thrown.
                if (failure == null) {
                    failure = e;
                }
            }
        }

        if (failure != null) {
            throw failure;
        }

        // With two targets u1 and u2 that both succeed, each body is the status number, giving
        // "[u1=<status>, u2=<status>, ]" with a trailing separator.
        return formatResponses(result);
    }

    /**
     * 한개의 Target URL 에 <code>PosCacheEvent</code>를 전송한다.
     */
    protected String sendToTarget(PosCacheEvent event, String targetUrl) {

        PostMethod httpMethod = this.buildPostMethod(event, targetUrl);

        // Settings are applied per method, so each target gets the same retry and timeout
        // behaviour.
        httpMethod.getParams().setParameter("http.method.retry-handler",
                new DefaultHttpMethodRetryHandler(this.requestRetryCount, false));

        httpMethod.getParams().setParameter("http.socket.timeout", new Integer((int) timeout));

        String responseStr = null;

        try {
            // executeMethod performs the retries configured above before giving up with an
            // IOException.
            int statusCode = this.httpClient.executeMethod(httpMethod);

            // 응답메세지를 뽑아냄
            responseStr = new String(httpMethod.getResponseBody());

            // Only the FAILURE constant counts as a refusal; any other status code is logged and
            // its body returned as the result.
            if (statusCode == FAILURE) {
                throw new PosRemoteCacheException("Cannot remove remote cached object : target["
                        + targetUrl + "], event info[" + event.toString() + "], remote error message["
                        + responseStr + "]");
            }

            logger.logInfo("response:" + responseStr);
            logger.logInfo("status line:" + httpMethod.getStatusLine());

        } catch (HttpException e) {
            // 예기치 않은 오류가 발생하였음
            throw new PosException("Fatal protocol violation: " + e.getMessage(), e);

        } catch (IOException e) {
            // 전송오류가 발생하였음
            throw new PosException("Fatal transport error: " + e.getMessage(), e);
        } catch (PosRemoteCacheException e) {
            throw e;
        } finally {
            // 메소드의 연결상태 해제
            httpMethod.releaseConnection();
        }

        return responseStr;
    }

    /**
     * 파라미터로 들어온 값을 이용해서 <code>PostMethod</code>를 생성
     */
    protected PostMethod buildPostMethod(PosCacheEvent event, String targetUrl) {
        // The three form fields posted here are the ones PosCacheEventServlet.service reads.
        PostMethod httpMethod = new PostMethod(targetUrl);

        List paramList = new ArrayList(5);
        paramList.add(new NameValuePair("__cache_key__", event.getCacheKey()));
        paramList.add(new NameValuePair("__region_name__", event.getRegionName()));
        paramList.add(new NameValuePair("__requestor__", event.getRequestor()));

        if (logger.isDebugEnabled()) {
            logger.logDebug("Cache Event Parameters :" + paramList);
        }

        NameValuePair[] params = new NameValuePair[paramList.size()];

        httpMethod.setRequestBody((NameValuePair[]) paramList.toArray(params));

        return httpMethod;
    }

    /**
     * Pairs each result with the URL at the same index; it is only reached when every target
     * answered without throwing.
     */
    private String formatResponses(String[] paramArray) {
        StringBuffer resultBuff = new StringBuffer(100);
        resultBuff.append("[");

        for (int i = 0; i < paramArray.length; i++) {
            resultBuff.append(targetUrl.get(i)).append("=").append(paramArray[i]).append(", ");
        }

        resultBuff.append("]");

        return resultBuff.toString();
    }

    /**
     * 현재 등록된 전송 대상 정보를 이용하여 <code>HttpClient</code>를 생성
     * 
     * @return void
     */
    public void afterPropertiesSet() throws Exception {
        // A missing or empty list fails bean initialization, so sendEvent never runs with no
        // targets configured.
        if (targetUrl == null || targetUrl.size() == 0) {
            throw new PosException("Plz specify targetUrl in applicationContext.xml");
        }

        targetCount = targetUrl.size();

        logTargetUrls();
        // Throws UnknownHostException if the local host cannot be resolved, which also fails
        // initialization.
        resolveLocalAddress();

        httpClient = new HttpClient();
    }

    private void resolveLocalAddress() throws UnknownHostException {
        localAddress = InetAddress.getLocalHost().getHostAddress();
        logger.logInfo("Local host address :" + localAddress);
    }

    private void logTargetUrls() {
        int size = targetUrl.size();

        for (int i = 0; i < size; i++) {
            logger.logInfo("Remote target URLs [" + targetUrl.get(i) + "]");
        }
    }

    /* ==================================================================================
     * Overrides method in Object
     * ================================================================================== */
    public String toString() {
        // Builds the string reflectively from every field, including the URL list and HTTP client.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.DEFAULT_STYLE);
    }

}
