/*
 * Receives cache eviction requests over HTTP and answers with a status code. The form parameters
 * of each request give the region, key and requestor, which become a delete event handed to the
 * processor built in init. The response status is the custom code SUCCESS (700) or FAILURE (800),
 * the values the HTTP sender checks.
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

public class PosCacheEventServlet extends HttpServlet {

	private static final long serialVersionUID = -8170732228744892803L;

	protected PosLog log = PosLogFactory.getLogger(this.getClass());

	protected PosCacheEventProcessor processor;

	public void init(ServletConfig config) throws ServletException {
		processor = new PosCacheEventProcessor();

		log.logInfo("Initialization is completed successfully");
	}

	protected void service(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		String region = request.getParameter(PosCacheEvent.REGION_NAME);

		String cacheKey = request.getParameter(PosCacheEvent.CACHE_KEY);

		String requestor = request.getParameter(PosCacheEvent.REQUESTOR);

		int code = PosCacheEventSender.SUCCESS;

		String message = null;

		try {
			// The two-argument constructor takes the key first and the region second, and sets the
			// event type to DELETE.
			PosCacheEvent event = new PosCacheEvent(cacheKey, region);

			event.setRequestor(requestor);

			processor.processCacheEvent(event);

		} catch (Exception e) {
			message = "Fail to process cache event:" + e.getMessage();

			log.logError(message, e);

			code = PosCacheEventSender.FAILURE;
		}

		handleResponse(response, code, message);
	}

	/**
	 * 
	 * @param response
	 * @param statusCode
	 * @param responseMessage
	 * @throws IOException
	 */
	private void handleResponse(HttpServletResponse response, int statusCode,
			String responseMessage) throws IOException {

		response.setContentType("text/plain");
		log.logInfo("Response Status Code :" + statusCode);
		response.setStatus(statusCode);

		PrintWriter pw = response.getWriter();

		// On success the body is just the code, for example 700; on failure it is the error
		// message.
		if (statusCode == PosCacheEventSender.SUCCESS) {
			pw.print(statusCode);
		} else {
			pw.print(responseMessage);
		}
		pw.flush();
	}

	public void destroy() {
		super.destroy();

		log.logInfo("destroyed");
	}
}
