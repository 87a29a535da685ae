/*
 * Handles each decoded HTTP request on a MINA session by turning its parameters into a job
 * definition and passing it to a job event receiver. The reply carries code 700 with body SUCCESS
 * when the receiver returns, or 800 with FAILURE when anything throws. Sessions with no traffic
 * for 60 seconds, or that raise an exception, are closed.
 */
package com.zentalin.glue.scheduling.server;

import com.zentalin.glue.scheduling.remote.PosJobDefinition;
import com.zentalin.glue.scheduling.remote.PosJobEventReceiver;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.util.SessionLog;

public class PosGlueServerHandler extends IoHandlerAdapter {

	protected PosLog log = PosLogFactory.getLogger(getClass());

	public static final int DEFAULT_IDLE_TIME = 60; // seconds

	private PosJobEventReceiver jobEventReceiver;

	/**
	 * With this constructor the receiver must be set through setJobEvent before any message
	 * arrives; otherwise executeJob throws a NullPointerException and the client gets FAILURE.
	 */
	public PosGlueServerHandler() {
		super();
	}

	public PosGlueServerHandler(PosJobEventReceiver jobEventReceiver) {
		super();
		this.jobEventReceiver = jobEventReceiver;
	}

	/**
	 * Prefix that marks job parameters among the request's header keys; it is stripped before the
	 * name goes into the parameter map.
	 */
	protected static final String PARAM_HEADER = "@jobParam-";

	public void sessionOpened(IoSession session) {
		session.setIdleTime(IdleStatus.BOTH_IDLE, DEFAULT_IDLE_TIME);
	}

	/**
	 * Called only when debug logging is on. Session attributes are logged at info level, while
	 * header keys starting with "@" are logged as request parameters looked up without that
	 * character.
	 */
	protected void loggingRequestMessage(IoSession session, Object message) {
		for (Object key : session.getAttributeKeys()) {
			String strKey = (key != null) ? key.toString() : null;
			log.logInfo(new StringBuffer(200).append("session attr: key[")
					.append(strKey).append("], value[")
					.append(session.getAttribute(strKey)).append("]"));
		}

		PosHttpRequestMessage request = (PosHttpRequestMessage) message;
		for (String key : (Set<String>) request.getHeaders().keySet()) {

			if (key.startsWith("@")) {
				String strKey = key.substring(1);
				log.logDebug(new StringBuffer(200).append("request param: key[")
						.append(strKey).append("], value[")
						.append(request.getParameter(strKey)).append("]"));
			}
		}
	}

	protected String executeJob(PosJobDefinition jobDef) {
		return jobEventReceiver.receiveJobEvent(jobDef);
	}

	protected PosJobDefinition createJobDefinition(PosHttpRequestMessage req) {

		String requestId = req.getParameter("request_id");
		String jobName = req.getParameter("job_name");

		PosJobDefinition jobDegenition = new PosJobDefinition(requestId,
				jobName);
		jobDegenition.setClientIp(req.getParameter("client_ip"));

		Map headers = req.getHeaders();
		Iterator headerIndexKeys = headers.keySet().iterator();

		HashMap paramMap = new HashMap();

		while (headerIndexKeys.hasNext()) {
			String key = (String) headerIndexKeys.next();
			if (key.startsWith(PARAM_HEADER)) {
				Object value = headers.get(key);
				// Multi-valued entries keep only their first value, and an empty array becomes "";
				// for example {"A", "B"} under "@jobParam-shop" is stored as shop = A.
				if (value instanceof String[]) {
					String[] values = (String[]) value;
					value = (values.length == 0) ? "" : values[0];
				}
				try {
					key = key.replaceAll(PARAM_HEADER, "");
				} catch (StringIndexOutOfBoundsException ee) {
					log.logWarn("Cannot convert key [" + key + "]");
					log.logWarn(ee.getMessage());
				}
				paramMap.put(key, value);
			}
		}

		String userId = (String) paramMap.get("_user_id_");

		// A missing or empty _user_id_ parameter is recorded as Anonymous, so the map always holds
		// that key.
		if (userId == null || "".equals(userId))
			paramMap.put("_user_id_", "Anonymous");
		jobDegenition.setParameters(paramMap);

		log.logInfo("JobDefinition Parameters :" + paramMap);
		return jobDegenition;
	}

	public void messageReceived(IoSession session, Object message) {

		if (log.isDebugEnabled())
			loggingRequestMessage(session, message);

		PosHttpResponseMessage response = new PosHttpResponseMessage();
		response.setContentType("text/plain");

		try {
			executeJob(createJobDefinition((PosHttpRequestMessage) message));
			response.setResponseCode(700);
			response.appendBody("SUCCESS");
		} catch (Exception ee) {
			log.logError("Fail to execute Job :" + ee.getMessage(), ee);
			response.setResponseCode(800);
			response.appendBody("FAILURE");
		}

		// join blocks until the write finishes, so the reply is sent before this handler returns
		// for the message.
		if (response != null)
			session.write(response).join();
	}

	public void setJobEvent(PosJobEventReceiver jobEventReceiver) {
		this.jobEventReceiver = jobEventReceiver;
	}

	public void sessionIdle(IoSession session, IdleStatus status) {
		SessionLog.info(session, "Disconnecting the idle.");
		session.close();
	}

	public void exceptionCaught(IoSession session, Throwable cause) {
		SessionLog.info(session, "exception caught -> " + cause.getMessage());
		session.close();
	}
}
