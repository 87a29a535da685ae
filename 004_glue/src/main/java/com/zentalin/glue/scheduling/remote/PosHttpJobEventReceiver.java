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

/**
 * Http GET, POST 로 Job 관련 request를 받을 수 있는 Job Event Receiver <p>
 * 
 * 이 리퀘스트는 job_name, request_id, client_ip, jobParam-* 파라미터로 PosJobDefinition을 만든다.<br> 
 * <p><b>Request format </b> 아래와 같은 타입으로 request를 넘기면 job이 실행된다.<br>
 * <pre>
 * http://localhost:9080/eframe/job/event?job_name=aa&request_id=bb&client_ip=cc
 * </pre>
 * <p><b>PosJobEventReceiver 인터페이스를 implement 하여</b>  request가 왔을때 내부적인 처리를 했다<br>
 * Http response 는 아래와 같이 정의 되어진다.<br>
 * <p><b>Success </b> HTTP 프로토콜의 status-code 는 700 이다.<br>, response message는 PosSchedulerConstants.SUCCESS 가return 된다.<br>
 * <p><b>Failure </b> HTTP 프로토콜의 status-code 는 800 이다.<br>, response message는 PosSchedulerConstants.FAILURE 가return 된다.<br>
 * <p><b>덧</b> HTTP프로토콜의 status-code의 값은 임의로 정해졌다. 스펙은 아니다.<p> 
 * 
 * @see PosJobDefinition 
 * @see PosJobEventReceiver
 */
public class PosHttpJobEventReceiver extends HttpServlet {

	private static final long		serialVersionUID	= 3470047393872100078L;

	private PosJobEventReceiver	jobEventReceiver;

	protected PosLog				log					= PosLogFactory.getLogger(this.getClass());

	/**
	 * jobEventReceiver를 설정한다.
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		PosJobScheduler jobScheduler = (PosJobScheduler) PosContext.getBeanFactory().getBeanObject(PosSchedulerConstants.SCHEDULER_ID);
		jobEventReceiver = new PosDefaultJobEventProcessor(jobScheduler);
	}

	/**
	 * HTTPServlet의 service를 오버라이드 한다(GET, POST method를 handling 한다.)<br>
	 * 리퀘스트를 처리하고 결과 메시지를 text/html 로 return 한다.<br>
	 * @param req the request object
	 * @param res the response object
	 * @throws ServletException When there is a problem in servicing the request
	 * @throws IOException When there is a problem in servicing the request 
	 * @see javax.servlet.http.HttpServlet#service(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

		PosJobDefinition jobDefinition = buildJobDefinition(req);

		String message = null;
		try {
			message = jobEventReceiver.receiveJobEvent(jobDefinition);
		}
		catch (Exception e) {
			log.logError("Fail to execute job " + e.getMessage(), e);
			message = PosSchedulerConstants.FAILURE;
		}

		// Http Response setting
		res.setContentType("text/html");
		int httpStatusCode = -1;
		if (message.equals(PosSchedulerConstants.SUCCESS)) {
			httpStatusCode = 700;
		}
		else {
			httpStatusCode = 800;
		}

		log.logInfo("Response Message :" + message);
		log.logInfo("Response Status Code :" + httpStatusCode);
		
		res.setStatus(httpStatusCode);

		// execution frame에 return message를 write.
		PrintWriter out = res.getWriter();
		out.print(message);
		out.flush();
	}

	/**
	 * request parameter에서 정의된 key name을 이용하여 PosJobDefinition을 생성한다.<p>
	 * 
	 * <p><b>정의된 key names </b><br>
	 * PosSchedulerConstants.JOB_NAME  <br>
	 * PosSchedulerConstants.REQUEST_ID<br>
	 * PosSchedulerConstants.CLIENT_IP<br>
	 * PosSchedulerConstants.PARAM_PREFIX + name (job parameters)<br>
	 * 
	 * @param req : HttpServletRequest 
	 * @return jobEventReceiver에 넘길 PosJobDefinition
	 */
	protected PosJobDefinition buildJobDefinition(HttpServletRequest req) {

		String requestId = req.getParameter(PosSchedulerConstants.REQUEST_ID);
		String jobName = req.getParameter(PosSchedulerConstants.JOB_NAME);

		PosJobDefinition jobDefinition = new PosJobDefinition(requestId, jobName);
		jobDefinition.setClientIp(req.getParameter(PosSchedulerConstants.CLIENT_IP));

		// the job parameters, sent with PosSchedulerConstants.PARAM_PREFIX before their names
		HashMap parameters = new HashMap();
		for (Enumeration names = req.getParameterNames(); names.hasMoreElements();) {
			String name = (String) names.nextElement();
			if (name.startsWith(PosSchedulerConstants.PARAM_PREFIX)) {
				parameters.put(name.substring(PosSchedulerConstants.PARAM_PREFIX.length()), req.getParameter(name));
			}
		}
		jobDefinition.setParameters(parameters);

		return jobDefinition;
	}
}
