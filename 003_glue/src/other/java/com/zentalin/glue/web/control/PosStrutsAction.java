/*
 * Struts action that finds the ServiceName of a request, builds a PosContext from the request and
 * the session, and hands it to the business controller. For multipart requests it reuses a
 * PosMultipartRequest already stored on the request, or parses one through processUploadFile, and
 * reads parameters from it instead of from the servlet request. After doAction, the forward is
 * named by the context's forwardname entry, and success is the default. Any error leads to
 * failure, or to success when no failure forward exists.
 */
package com.zentalin.glue.web.control;

import com.zentalin.glue.biz.control.PosBizControlIF;
import com.zentalin.glue.biz.control.PosBizProvider;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class PosStrutsAction extends Action {

    private PosLog logger = PosLogFactory.getLogger(this.getClass());

    /**
     * The size limit comes from the request attribute first, then the glue property, then the
     * class default; a value that is not an integer throws NumberFormatException. Parsing finishes
     * inside the constructor, before the upload folder is switched to the real path of the context
     * root, which must be a writable directory.
     */
    protected PosMultipartRequest processUploadFile(HttpServletRequest request) throws Exception {

	PosMultipartRequest mr = null;

	String maxUploadSize = (String) request
		.getAttribute(PosWebConstants.MAXUPLOADSIZE);

	if (maxUploadSize != null) {
	    int userMaxUploadSize = Integer.parseInt(maxUploadSize.trim());
	    mr = new PosMultipartRequest(request, userMaxUploadSize);
	    

	    logger.logInfo(new StringBuffer("Max File Upload Size (From Request)=")
		    .append(maxUploadSize).toString());
	} else {

	    maxUploadSize = PosContext.getGlueProperty(PosWebConstants.MAXUPLOADSIZE);

	    if (maxUploadSize != null) {

		int userMaxUploadSize = Integer.parseInt(maxUploadSize.trim());
		mr = new PosMultipartRequest(request, userMaxUploadSize);
		

		logger.logInfo(new StringBuffer(
			"Max File Upload Size (From glue.properties)=").append(
			maxUploadSize).toString());
	    } else {

		mr = new PosMultipartRequest(request);

		logger.logInfo("Max File Upload Size is Defuault");
	    }
	}

	String rootPath = this.getServlet().getServletContext().getRealPath(
		PosWebConstants.CONTEXT_ROOT_PATH);
	logger.logDebug(new StringBuffer("Default Upload Path is [").append(
		rootPath).append("]").toString());

	mr.setTargetDirectory(rootPath);

	return mr;
    }

    public ActionForward execute(ActionMapping mapping, ActionForm form,
	    HttpServletRequest request, HttpServletResponse response)
	    throws IOException, ServletException {

	PosContext context = null;
	ActionForward forward = null;

	try {

	    String serviceName = null;
	    String contentType = request.getContentType();

	    PosMultipartRequest mr = null;
	    Map parameterMap = request.getParameterMap();

	    if (contentType != null
		    && contentType.toLowerCase().startsWith(
			    PosWebConstants.MULTIPART_FORM)) {

		// Reuses a PosMultipartRequest parsed earlier and stored under this attribute, so the
		// already consumed body is not read again.
		mr = (PosMultipartRequest) request
			.getAttribute(PosWebConstants.MULTIPART_SECURITY);

		if (mr == null) {
		    mr = processUploadFile(request);
		}

		parameterMap = mr.getParameterMap();

		// Multipart parameters are stored as String[], so the first value is taken.
		String[] values = (String[]) parameterMap
			.get("ServiceName");

		if (values != null) {

		    serviceName = values[0];
		}
	    } else {
		serviceName = request
			.getParameter("ServiceName");
	    }

	    if (serviceName != null) {

		PosBizControlIF bizController = PosBizProvider.getController();

		context = (PosContext) request
			.getAttribute(PosWebConstants.CONTEXT);

		// A PosContext already on the request is reused as it is; session data, parameters and
		// attributes are filled in only for a new one.
		if (context == null) {

		    context = new PosContext();

		    request.setAttribute(PosWebConstants.CONTEXT, context);

		    HttpSession sessionData = request.getSession();
		    // The session attributes are copied into this map once per session, and the map is
		    // kept in the session, so contexts built later do not see session changes made after
		    // the copy.
		    HashMap userData = (HashMap) sessionData
			    .getAttribute(PosWebConstants.SESSION_USER_DATA);

		    if (userData == null) {

			userData = new HashMap();
			Enumeration sessionAttNames = sessionData
				.getAttributeNames();
			while (sessionAttNames.hasMoreElements()) {

			    String sessionAttName = (String) sessionAttNames
				    .nextElement();

			    userData.put(sessionAttName, sessionData
				    .getAttribute(sessionAttName));
			}

			sessionData.setAttribute(
				PosWebConstants.SESSION_USER_DATA, userData);

		    }

		    context.setSessionAttr(userData);
		    if (mr != null) {
			context.setMultiPartRequest(mr);
		    }

		    context.put("ServiceName", serviceName);

		    context.setRequestParameters(parameterMap);

		    // The attributes are copied after the context was stored, so the copy includes the
		    // context itself.
		    Enumeration requestAttNames = request.getAttributeNames();

		    HashMap tempUserData = new HashMap();
		    while (requestAttNames.hasMoreElements()) {

			String requestAttName = (String) requestAttNames
				.nextElement();

			tempUserData.put(requestAttName, request
				.getAttribute(requestAttName));
		    }

		    context.setRequestAttr(tempUserData);

		}

		bizController.doAction(context);
		String forwardName = (String) context.get(PosWebConstants.FORWARDNAME);

		if (forwardName != null) {
		    forward = mapping.findForward(forwardName);
		    // An unknown forward name is thrown as an error and therefore ends on the failure
		    // forward.
		    if (forward == null) {
		     throw new Exception(new StringBuffer(
		        "Forward Name : [").append(forwardName).append(
		        "] is not exist in this struts-config").toString());

		    }
		} else {
		    forward = mapping.findForward("success");
		}

	    } else {
		logger.logInfo("Service is Null!");
		forward = mapping.findForward("success");
	    }

	} catch (Throwable t) {
	    // The returned forward is null when the mapping defines neither failure nor success.
	    logger.logFatal(t.getMessage(), t);

	    if (context != null) {
		context.setException(t);
	    }

	    forward = mapping.findForward("failure");

	    if (forward == null) {
		forward = mapping.findForward("success");
	    }
	}

	return forward;

    }
}
