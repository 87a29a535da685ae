/*
 * Servlet that accepts POSTed messages from the EAI adapter, passes each to the business
 * controller and answers with a status code. doPost builds a key from the ifd, timestamp and
 * sequence request parameters and registers it in runningRequests through isDuplicate. While that
 * key is registered, another request with the same key gets the resend code. A message whose code
 * is long enough is wrapped in a PosContext naming "<first tcLength chars>-service" and run by the
 * controller. The status is then taken from the context's "HttpServletResponseCode" or from the
 * configured success or failure code, and the key is removed in finally. init can override the
 * codes, tcLength and parameter names before any request is served.
 */
package com.zentalin.glue.ucube;

import com.zentalin.glue.biz.control.PosBizProvider;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * EAI接收器.<br>
 *
 */
public class PosHttpReceiver extends HttpServlet {

	private static final long serialVersionUID = -8422810561307799723L;

	/**
	 * These status codes are not standard HTTP statuses. 900 is the default success code, and the
	 * init parameter UD_SC_SUCCESS replaces it.
	 */
	public static final int UD_SC_OK = 900;

	public static final int UD_SC_RESEND = 600;

	public static final int UD_SC_FAILURE = 700;

	protected PosLog logger = PosLogFactory.getLogger(getClass());

	/**
	 * Maps each in-progress request key to the name of the thread handling it. The map is shared
	 * by all request threads of this servlet instance. The check-then-put is made atomic by the
	 * synchronized isDuplicate, not by the table alone.
	 */
	protected Hashtable runningRequests = new Hashtable();

	protected int successCode = UD_SC_OK;

	protected int resendCode = UD_SC_RESEND;

	protected int failureCode = UD_SC_FAILURE;

	/**
	 * Number of leading characters of the message that name the service. A message shorter than
	 * this is rejected by isValidTc.
	 */
	protected int tcLength = 8;

	/**
	 * These are the request parameter names read in doPost. Each can be renamed through a NAME_*
	 * init parameter.
	 */
	private String ifdName = "ifd";

	private String timestampName = "timestamp";

	private String sequenceName = "sequence";

	private String messageName = "message";

	/**
	 * No init parameter sets this name, and it is only used when printing the request in debug
	 * mode.
	 */
	private String typeName = "type";

	/**
	 * Read once from the system property mes.debug. When true, every accepted request is printed
	 * to standard output.
	 */
	private static final boolean debugMode = Boolean.getBoolean("mes.debug");

	/**
	 * Initialize the servlet.<br>
	 * 
	 * @param config
	 *            ServletConfig.
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		try {
			// Names are compared case-insensitively, and unrecognised names are only logged. For
			// example, TC_LENGTH=10 makes the service name the first 10 characters of the message.
			Enumeration paramEnumeration = config.getInitParameterNames();
			Object nextObject = null;
			Object paramObject = null;
			while (paramEnumeration.hasMoreElements()) {
				nextObject = paramEnumeration.nextElement();
				String paramName = (String) nextObject;
				String paramValue = (String) config.getInitParameter(paramName);
				logger.logInfo("paramName=" + paramName + ", paramValue="
						+ paramValue);
				if (paramName.equalsIgnoreCase("UD_SC_SUCCESS")) {
					// A non-numeric value throws NumberFormatException. The first catch wraps it
					// in a ServletException, so the servlet fails to initialise.
					this.successCode = Integer.parseInt(paramValue);
					continue;
				}
				if (paramName.equalsIgnoreCase("UD_SC_RESEND")) {
					this.resendCode = Integer.parseInt(paramValue);
					continue;
				}
				if (paramName.equalsIgnoreCase("UD_SC_FAILURE")) {
					this.failureCode = Integer.parseInt(paramValue);
					continue;
				}
				if (paramName.equalsIgnoreCase("TC_LENGTH")) {
					this.tcLength = Integer.parseInt(paramValue);
					continue;
				}
				if (paramName.equalsIgnoreCase("NAME_IFD")) {
					this.ifdName = paramValue;
					continue;
				}
				if (paramName.equalsIgnoreCase("NAME_MESSAGE")) {
					this.messageName = paramValue;
					continue;
				}
				if (paramName.equalsIgnoreCase("NAME_TIMESTAMP")) {
					this.timestampName = paramValue;
					continue;
				}
				if (paramName.equalsIgnoreCase("NAME_SEQUENCE")) {
					this.sequenceName = paramValue;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException("Invalid init parameter", e);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		// GET always gets 403 with no body, so messages must arrive by POST.
		res.setStatus(HttpServletResponse.SC_FORBIDDEN);
		res.flushBuffer();
		logger.logError("GET Request is forbidden....");
	}

	public void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {

		boolean isExistedRequest = false;
		String requestKey = null;
		try {
			String ifd = req.getParameter(this.ifdName);
			String timestamp = req.getParameter(this.timestampName);
			String sequence = req.getParameter(this.sequenceName);
			String tcId = req.getParameter(this.messageName);
			// A missing parameter is appended as "null". For example, ifd "A", timestamp "100" and
			// sequence "7" give the key "A 100 7".
			StringBuffer sb = new StringBuffer(60);
			sb.append(ifd).append(" ").append(timestamp).append(" ").append(
					sequence);
			requestKey = sb.toString();

			// Tests for the key and registers it in one synchronized step. Of two concurrent
			// requests with equal keys, only one proceeds.
			isExistedRequest = isDuplicate(requestKey);
			if (isExistedRequest) {
				logger.logWarn(new StringBuffer(
						"The same request is running : ")
						.append(requestKey).toString());
				// The resend code asks the sender to retry later. isExistedRequest stays true on
				// this path, so finally leaves the key owned by the running request in place.
				res.setStatus(this.resendCode);
				return;
			}

			logger.logInfo("Received Message from EAI Adapter");

			if (debugMode) {
				printRequest(req);
			}

			// A null message or one shorter than tcLength skips the controller and gets the
			// failure code.
			if (isValidTc(tcId)) {
				sb = new StringBuffer(100);
				logger.logInfo(sb.append(this.ifdName).append(" : ").append(
						ifd).append(", ").append(this.timestampName).append(
						" : ").append(timestamp).append(", ").append(
						this.sequenceName).append(" : ").append(sequence)
						.append(", TC : ").append(tcId.substring(0, this.tcLength))
						.toString());
				PosContext context = new PosContext();
				try {
					// With tcLength 8 and message "ABCD1234xyz", ServiceName becomes
					// "ABCD1234-service". The full message goes under ReceiveTC.
					context.put("ServiceName", new StringBuffer()
							.append(tcId.substring(0, this.tcLength)).append(
									"-service").toString());
					context.put("ReceiveTC", tcId);
					context.put("ReceiveTCSequence", sequence);
					// The returned context replaces the local one, so the response code is read
					// from what the controller returns.
					context = PosBizProvider.getController().doAction(context);
					// The value must be a String holding an integer. The String cast and parseInt
					// below depend on that.
					if (context.get("HttpServletResponseCode") != null) {
						res.setStatus(Integer.parseInt((String) context
								.get("HttpServletResponseCode")));
					} else {
						res.setStatus(this.successCode);
					}
					logger.logInfo(new StringBuffer(
							"Send Code to EAI Adapter[").append(
							this.successCode).append("]").toString());
				} catch (Exception e) {
					logger.logError(e.getMessage());
					logger.logInfo(new StringBuffer(
							"Send Code to EAI Adapter[").append(
							this.failureCode).append("]").toString());
					// If doAction threw, context is still the object built above. A code is found
					// here only if the controller put one into that same object before failing.
					if (context.get("HttpServletResponseCode") != null) {
						res.setStatus(Integer.parseInt((String) context
								.get("HttpServletResponseCode")));
					} else {
						res.setStatus(this.failureCode);
					}
				} catch (Throwable t) {
					logger.logError(t.getMessage());
					logger.logInfo(new StringBuffer(
							"Send Code to EAI Adapter[").append(
							this.failureCode).append("]").toString());
					if (context.get("HttpServletResponseCode") != null) {
						res.setStatus(Integer.parseInt((String) context
								.get("HttpServletResponseCode")));
					} else {
						res.setStatus(this.failureCode);
					}
				}
			} else {
				res.setStatus(this.failureCode);
			}

			// The resend path returns before this line, so only processed or rejected messages
			// flush their status here.
			res.flushBuffer();

		} finally {
			// Only the request that registered the key removes it. A duplicate must not remove the
			// key of the request still running.
			if (!isExistedRequest) {
				this.runningRequests.remove(requestKey);
			}
		}
	}

	/**
	 * Synchronized on the servlet instance, so two threads cannot both find a key absent and both
	 * proceed.
	 */
	private synchronized boolean isDuplicate(String requestKey) {
		boolean returnValue = true;
		if (this.runningRequests.get(requestKey) == null) {
			returnValue = false;
			this.runningRequests.put(requestKey, Thread.currentThread()
					.getName());
		}
		return returnValue;
	}

	/**
	 * Prints one "name = [value]" line to standard output.
	 */
	protected void printParam(String name, String value) {
		System.out.print(name);
		System.out.print(" = [");
		System.out.print(value);
		System.out.print("]");
		System.out.println("");
	}

	protected void printRequest(HttpServletRequest req) {
		printParam("received time", new Timestamp(System.currentTimeMillis())
				.toString());
		printParam("request CharacterEncoding", req.getCharacterEncoding());
		printParam(this.ifdName, req.getParameter(this.ifdName));
		printParam(this.timestampName, req.getParameter(this.timestampName));
		printParam(this.sequenceName, req.getParameter(this.sequenceName));
		printParam(this.typeName, req.getParameter(this.typeName));
		printParam(this.messageName, req.getParameter(this.messageName));
	}

	/**
	 * Also logs the failure code that will be sent, but the caller sets the status itself.
	 */
	protected boolean isValidTc(String tcId) {
		boolean returnValue = true;
		if (tcId == null || tcId.length() < this.tcLength) {
			returnValue = false;
			logger.logError("Invalid TransactionCodeId");

			logger.logInfo(new StringBuffer("Send Code to EAI Adapter[")
					.append(this.failureCode).append("]").toString());
		}
		return returnValue;
	}
}
