/*
 * Servlet form of the job event endpoint. On init it takes the scheduler bean and wraps it in a
 * default job event processor. Each request, whatever its HTTP method, is turned into a job
 * definition and fired. The body is the processor's message, and the status is 700 for "success"
 * or 800 otherwise.
 */
package com.zentalin.glue.scheduling.remote;

import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.scheduling.PosJobScheduler;
import com.zentalin.glue.scheduling.PosSchedulerConstants;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PosHttpJobEventReceiver extends HttpServlet {

	private PosJobEventReceiver eventReceiver;
	protected PosLog log = PosLogFactory.getLogger(getClass());

	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		PosJobScheduler scheduler = (PosJobScheduler) PosContext.getBeanFactory().getBeanObject("scheduler");
		eventReceiver = new PosDefaultJobEventProcessor(scheduler);
	}
	
	protected void service(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {

		PosJobDefinition jobDegenition = createJobDefinition(req);

		// returnMessage is never null after the try: the processor either returns "success" or
		// throws, and any exception sets "failure".
		String returnMessage = null;
		try {
			returnMessage = eventReceiver.receiveJobEvent(jobDegenition);
		} catch (Exception e) {
			log.logError("Fail to execute job " + e.getMessage(), e);
			returnMessage = "failure";
		}

		res.setContentType("text/html");
		int responseCode = returnMessage.equals("success") ? 700 : 800;

		log.logInfo("Response Message :" + returnMessage);
		log.logInfo("Response Status Code :" + responseCode);

		res.setStatus(responseCode);
		PrintWriter out = res.getWriter();
		out.print(returnMessage);
		out.flush();
	}

	/**
	 * Reads request_id, job_name and client_ip from request parameters. A missing one stays null,
	 * so the processor rejects the request when the id or name is absent.
	 */
	protected PosJobDefinition createJobDefinition(HttpServletRequest request) {
		String requestId = request.getParameter("request_id");
		String jobName = request.getParameter("job_name");

		PosJobDefinition jobDegenition = new PosJobDefinition(requestId,
				jobName);
		jobDegenition.setClientIp(request.getParameter("client_ip"));

		// the job parameters, sent with PosSchedulerConstants.PARAM_PREFIX before their names
		HashMap parameters = new HashMap();
		for (Enumeration names = request.getParameterNames(); names.hasMoreElements();) {
			String name = (String) names.nextElement();
			if (name.startsWith(PosSchedulerConstants.PARAM_PREFIX)) {
				// getParameter gives only the first value of a repeated parameter.
				parameters.put(name.substring(PosSchedulerConstants.PARAM_PREFIX.length()), request.getParameter(name));
			}
		}
		jobDegenition.setParameters(parameters);
		return jobDegenition;
	}
}
