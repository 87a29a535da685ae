/*
 * An ADF DataAction that, when the request has a ServiceName parameter, first runs a business
 * service through the controller, then lets the ADF lifecycle run, then sets the Struts forward.
 * One PosContext is built per request and stored as a request attribute. It holds a snapshot of
 * the session attributes, the plain or multipart parameters and the request attributes, and the
 * controller may set "forwardname" to pick the forward. Any Throwable from the service stage is
 * logged, stored on the context and mapped to "failure", or to "success" when "failure" is not
 * mapped.
 */
package com.zentalin.glue.web.control;

import com.zentalin.glue.biz.control.PosBizControlIF;
import com.zentalin.glue.biz.control.PosBizProvider;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import oracle.adf.controller.struts.actions.DataAction;
import oracle.adf.controller.struts.actions.DataActionContext;

import org.apache.struts.action.ActionForward;

/**
 * <pre>
 * Glue
 * 
 * <b>특징</b>
 * glue framework의 ADF DataAction
 * 
 * </pre>
 */
public class PosADFDataAction extends DataAction {
	
	private PosLog logger;		
	
	
	/**
	 * 생성자
	 *
	 */
	public PosADFDataAction() {
		super();
		logger = PosLogFactory.getLogger(this.getClass());	
	}
	
	/**
	 * 파일업로드 처리
	 * @param request HttpServletRequest
	 * @return PosMultipartRequest
	 * @throws Exception
	 */
	protected PosMultipartRequest processUploadFile(HttpServletRequest request) throws Exception {
		PosMultipartRequest multi = null;
		// The size limit comes from the request attribute, then the glue property, then the
		// PosMultipartRequest default. For example, " 1048576 " trims to 1048576. A non-numeric
		// value throws NumberFormatException, which reaches the catch in handleLifecycle.
		String maxUploadSize = (String)request.getAttribute("MaxUploadSize");
		if(maxUploadSize != null){
			int maxSize = Integer.parseInt(maxUploadSize.trim());
			multi = new PosMultipartRequest(request, maxSize);
			logger.logInfo("Max File Upload Size (From Request)="+maxUploadSize);
		}else{
			maxUploadSize = PosContext.getGlueProperty("MaxUploadSize");
			if(maxUploadSize != null){
				int maxSize = Integer.parseInt(maxUploadSize.trim());
				multi = new PosMultipartRequest(request, maxSize);		
				logger.logInfo("Max File Upload Size (From glue.properties)=" + maxUploadSize);
			}else{
				multi = new PosMultipartRequest(request);		
				logger.logInfo("Max File Upload Size is Defuault");
			}
		}
		/* target Directory */
		String targetDir = ((File)getServlet().getServletContext().getAttribute("javax.servlet.context.tempdir")).getAbsolutePath();
		logger.logDebug("Default Upload Path is ["+targetDir+"]");
		multi.setTargetDirectory(targetDir);
		return multi;
	}	
	
	
	public void handleLifecycle(DataActionContext form) throws Exception {
		ActionForward forward = null ;
		PosContext posContext = null;
		HttpServletRequest request = form.getHttpServletRequest();
        try {
        	beforeHandleLifecycle(form);
        	// Read from the plain request. For multipart posts the container does not normally
        	// parse body fields, so ServiceName has to be visible there, for example in the query
        	// string, for a service to run.
        	String serviceName = request.getParameter("ServiceName");
       			if( serviceName != null ) {
       				PosBizControlIF posController = PosBizProvider.getController();
           		
           			// An earlier action in the same request may already have stored a context; it
           			// is then reused as it is and not rebuilt.
           			posContext = (PosContext)request.getAttribute("PosContext");
					if(posContext == null){
						posContext = new PosContext();
						request.setAttribute("PosContext", posContext);
						
						String contentType = request.getContentType();
						HttpSession sess = request.getSession();
						HashMap sessionUserData = (HashMap)sess.getAttribute("SessionUserData");
						// The session snapshot is taken once and cached under SessionUserData, so
						// session attributes set afterwards do not appear in it.
						if(sessionUserData == null){
							//Session에 설정된 User data에서 저장하고 싶은 Key와  값을 저장
							//Servlet과 EJB에서 Protocol에 상관없이 session을 얻어올 수 있도록 
							sessionUserData = new HashMap();
							Enumeration sessionAttr = sess.getAttributeNames();
							String key = null;
							while (sessionAttr.hasMoreElements()) {
								key = (String)sessionAttr.nextElement();
								sessionUserData.put(key, sess.getAttribute(key));
							}
							sess.setAttribute("SessionUserData", sessionUserData);								
						}
						posContext.setSessionAttr(sessionUserData);
						Map parameters = request.getParameterMap();
						if(contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")) {
							PosMultipartRequest multi = processUploadFile(request);
							posContext.setMultiPartRequest(multi);
							// For multipart requests the parsed multipart parameters replace the
							// request map, and the first ServiceName value is copied into the
							// context.
							parameters = multi.getParameterMap();
						}
						String[] serviceNames = (String[])parameters.get("ServiceName");
						if(serviceNames != null){
							posContext.put("ServiceName", serviceNames[0]);
						}
						/*
						 * Request Parameter, Attribute는 PosContext에 저장한다.
						 */
						posContext.setRequestParameters(parameters);	
						Enumeration enums = request.getAttributeNames();
						String key = null;
						// A copy of the request attributes at this point, which includes the
						// PosContext attribute set just above.
						HashMap<String, Object> source = new HashMap<String, Object>();
						while (enums.hasMoreElements()) {
							key = (String)enums.nextElement();
							source.put(key, request.getAttribute(key));
						}
						posContext.setRequestAttr(source);
					}
					 
           			posController.doAction(posContext);
           			String returnForward = (String)posContext.get("forwardname");
           			if(returnForward != null){

           				// For example, forwardname "list" must be mapped in this action. Otherwise
           				// an exception is thrown and caught below, which yields the failure
           				// forward.
           				forward = form.getActionMapping().findForward(returnForward);         			
           				if(forward == null){
           					throw new Exception("Forward Name : ["+returnForward+"] is not exist in this struts-config"); 
           				}
           			}else{
           				forward = form.getActionMapping().findForward("success");
           			}
       			}else{
       				forward = form.getActionMapping().findForward("success");
       			}
			}catch(Throwable ex) {
				ex.printStackTrace();
				logger.logFatal(ex.getMessage(), ex);
				if(posContext != null){
					posContext.setException(ex);
				}
      			forward = form.getActionMapping().findForward("failure");
      			// If neither "failure" nor "success" is mapped, forward stays null.
      			if(forward == null)
      				forward = form.getActionMapping().findForward("success");
    		} 
       	
        // The ADF lifecycle runs even after a service failure, followed by the after hook. The
        // forward is set only afterwards, so it overrides whatever the lifecycle chose.
        super.handleLifecycle(form);		
        afterHandleLifecycle(form);
		form.setActionForward(forward);
		findForward(form);
		// The context is null here when the request had no ServiceName.
		form.put("PosContext", posContext);
	}
	
	public void beforeHandleLifecycle(DataActionContext form) throws Exception{}
	public void afterHandleLifecycle(DataActionContext form) throws Exception{}	
}
