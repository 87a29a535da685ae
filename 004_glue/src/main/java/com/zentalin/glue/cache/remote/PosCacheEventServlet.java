/*
 * Receives cache invalidation requests over HTTP. service reads the region, key and requestor
 * parameters, builds a PosCacheEvent and hands it to the PosCacheEventProcessor made in init. The
 * outcome goes back as a plain-text response whose status comes from the PosCacheEventSender
 * constants. PosHttpCacheEventSender in this document compares that status on its side.
 */
package com.zentalin.glue.cache.remote;

import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <code>PosCacheEventServlet</code> 
 * <p>원격으로 들어온 PosCacheManager Invalidation Request 를 처리한다.
 * 이 서블릿은 원격에서 요청 할 클라이언트 Application 에 반드시 배포되어 있어야 한다. </p>
 */
public class PosCacheEventServlet extends HttpServlet {

    private static final long serialVersionUID = -8170732228744892803L;

    /** logger */
    protected PosLog logger = PosLogFactory.getLogger(getClass());

    /** PosEventProcessor */
    protected PosCacheEventProcessor eventProcessor;

    /**
     * 서블릿 초기화를 위한 init 메서드
     */
    public void init(ServletConfig config) throws ServletException {
        // The processor is built once here; if the context has no cache manager bean its
        // constructor throws, and servlet initialization fails.
        this.eventProcessor = new PosCacheEventProcessor();
        logger.logInfo("Initialization is completed successfully");
    }

    /**
     * 전달된 request 값 중 필요한 값들만 추출해서 <code>PosCacheEvent</code>로 생성하고
     * <code>PosCacheEvent</code>를 처리하는 <code>PosCacheEventProcessor</code>를 실행
     */
    protected void service(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {

        // These parameter names must match the ones PosHttpCacheEventSender.buildPostMethod posts.
        String regionName = req.getParameter("__region_name__");
        String cacheKey = req.getParameter("__cache_key__");

        String requestor = req.getParameter("__requestor__");

        int statusCode = PosCacheEventSender.SUCCESS;
        String resMessage = null;

        // Every exception is caught so the caller always gets a response; the failure message is
        // carried in the body instead.
        try {
            PosCacheEvent event = new PosCacheEvent(cacheKey, regionName);
            event.setRequestor(requestor);
            eventProcessor.processCacheEvent(event);
        } catch (Exception e) {
            StringBuffer errBuff = new StringBuffer();
            errBuff.append("Fail to process cache event:");
            errBuff.append(e.getMessage());
            String errMessage = errBuff.toString();
            logger.logError(errMessage, e);

            statusCode = PosCacheEventSender.FAILURE;
            resMessage = errMessage;
        }

        this.sendResponse(resp, statusCode, resMessage);
    }

    private void sendResponse(HttpServletResponse resp, int status, String message)
            throws IOException {
        resp.setContentType("text/plain");

        logger.logInfo("Response Status Code :" + status);

        // The SUCCESS or FAILURE constant is used directly as the HTTP status code, which the
        // sender checks against FAILURE.
        resp.setStatus(status);

        PrintWriter out = resp.getWriter();

        // On success the body is just the status number; on failure it is the error text, which
        // the sender copies into its exception message.
        if (status == PosCacheEventSender.SUCCESS) {
            out.print(status);
        } else {
            out.print(message);
        }

        out.flush();
    }

    public void destroy() {
        super.destroy();
        logger.logInfo("destroyed");
    }
}
