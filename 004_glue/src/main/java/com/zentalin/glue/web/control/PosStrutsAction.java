/*
 * Serves a Struts action request by handing it to the business controller and choosing the page to
 * show next. It reads ServiceName from the plain request or from a multipart wrapper, and builds
 * or reuses a PosContext kept as a request attribute. The context is filled with session data,
 * request parameters and request attributes before the controller runs. The forward name the
 * controller leaves in the context picks the Struts forward. Any error sends the request to
 * "failure", or to "success" if no "failure" forward exists. A forward path starting with "$"
 * takes its real path from a request parameter.
 */
package com.zentalin.glue.web.control;

import com.zentalin.glue.biz.control.PosBizControlIF;
import com.zentalin.glue.biz.control.PosBizProvider;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.springframework.util.StringUtils;

public class PosStrutsAction extends Action {
	/* Logger Creating */
	private PosLog logger = PosLogFactory.getLogger(this.getClass());

	/**
	 *  Multipart 요청을 PosMultipartRequest로 만들고 업로드 경로를 지정한다.
	 */
	protected PosMultipartRequest processUploadFile(HttpServletRequest request)
		throws Exception {

		// Picks the upload size limit in a fixed order: the request attribute first, then the glue
		// property, then the wrapper's own default. A value that is not a number makes parseInt
		// throw, and execute turns that into the failure forward.
		PosMultipartRequest ism = null;
		/* Set Max. File Upload Size */
		String iMaxUploadSize = (String) request.getAttribute(PosWebConstants.MAXUPLOADSIZE);
		if (iMaxUploadSize != null) {
			int iMaxUSize = Integer.parseInt(iMaxUploadSize.trim());
			ism = new PosMultipartRequest(request, iMaxUSize);
			logger.logInfo("Max File Upload Size (From Request)=" + iMaxUploadSize);
		} else {
			iMaxUploadSize = PosContext.getGlueProperty(PosWebConstants.MAXUPLOADSIZE);
			if (iMaxUploadSize != null) {
				int iMaxUploadSize2 = Integer.parseInt(iMaxUploadSize.trim());
				ism = new PosMultipartRequest(request, iMaxUploadSize2);
				logger.logInfo("Max File Upload Size (From glue.properties)=" + iMaxUploadSize);
			} else {
				ism = new PosMultipartRequest(request);
				if(logger.isDebugEnabled())logger.logDebug("Max File Upload Size is Defuault");
			}
		}

		/* set Upload Directory */
		ServletContext ctx = getServlet().getServletContext();
		// Uploaded files go to the servlet container's temporary directory, which is published
		// under this standard context attribute as a File.
		String iUploadPath = ((java.io.File) ctx.getAttribute("javax.servlet.context.tempdir")).getAbsolutePath();
		if(iUploadPath == null){
			iUploadPath = PosContext.getGlueProperty(PosWebConstants.DEFAULT_FIlE_DIR);
			if(logger.isDebugEnabled())logger.logDebug("Default Upload Path is [" + iUploadPath + "]. " +
									 "UploadPath is read at glueproperties File.");
		}else{
			if(logger.isDebugEnabled())logger.logDebug("Default Upload Path is [" + iUploadPath + "].");
		}

		// The size limit is fixed when the wrapper is built, so only the target directory is set
		// afterwards.
		ism.setTargetDirectory(iUploadPath);

		return ism;
	}


	public ActionForward execute(ActionMapping mapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		ActionForward forward = null;
		PosContext context = null;
		// Starts as the plain request's parameters. For multipart requests it is replaced by the
		// wrapper's map, and it is also used later to resolve "$" forwards.
		Map reqParamMap = request.getParameterMap();
		try {
	
			String serviceName = null;

			/* MultiPart access */
			String contentType = request.getContentType();
			PosMultipartRequest secMultiPartReq = null;

			// The content type is lower-cased, so a header such as "Multipart/Form-Data;
			// boundary=x" still matches.
			if (contentType != null && contentType.toLowerCase().startsWith(PosWebConstants.MULTIPART_FORM)) {
//        THIS IS FILE UPLOADING REQUEST
				secMultiPartReq = (PosMultipartRequest) request.getAttribute(PosWebConstants.MULTIPART_SECURITY);

				// A wrapper already stored under MULTIPART_SECURITY is reused, so the upload is
				// not parsed a second time.
				if(secMultiPartReq == null) {
				  secMultiPartReq = this.processUploadFile(request);
				}
				reqParamMap = secMultiPartReq.getParameterMap();
				String[] tmpServiceNameObj = (String[])reqParamMap.get("ServiceName");

				if(tmpServiceNameObj != null) {
				  // Only the first ServiceName value counts. Without one, serviceName stays null
				  // and the request goes straight to "success".
				  serviceName = tmpServiceNameObj[0];
				}

			} else {      //THIS IS NORMAL REQUEST
				serviceName = request.getParameter("ServiceName");
			}

			if (serviceName != null) {
				PosBizControlIF ctrl = PosBizProvider.getController();
				context = (PosContext) request.getAttribute(PosWebConstants.CONTEXT);
				// A context already on the request is reused as it is, and the session and
				// attribute copying below is skipped.
				if(context == null) {
					context = new PosContext();
					request.setAttribute(PosWebConstants.CONTEXT, context);
					HttpSession session = request.getSession();
					HashMap sessionUserData = (HashMap) session.getAttribute(PosWebConstants.SESSION_USER_DATA);
					//처음 세션에 접속시 SESSION_USER_DATA 가 세션에 저장되지 않았다면 HashMap 을 새로 생성하고,
					//SESSION_USER_DATA 를 세션에 저장한다.
					if (sessionUserData == null) {
						//해당 서비스 호출시 사용자 세션을 처리하기 위한 데이터를 세션에 저장한다.
						sessionUserData = new HashMap();
						for (Enumeration att = session.getAttributeNames(); att.hasMoreElements();) {
							String attName = (String) att.nextElement();
							sessionUserData.put(attName, session.getAttribute(attName));
						}
						session.setAttribute(PosWebConstants.SESSION_USER_DATA, sessionUserData);
					}
					//세션에 다른 변경 데이터가 있을 수 있으므로 업데이트한다.
					else {
						// The map is already stored in the session under SESSION_USER_DATA, so
						// that entry is skipped to keep the map from holding itself.
						for (Enumeration att = session.getAttributeNames(); att.hasMoreElements();) {
							String attName = (String) att.nextElement();
							if (attName.equals(PosWebConstants.SESSION_USER_DATA)) {
								continue;
							}
							sessionUserData.put(attName, session.getAttribute(attName));
						}
						session.setAttribute(PosWebConstants.SESSION_USER_DATA, sessionUserData);
					}
					context.setSessionAttr(sessionUserData);
					if(secMultiPartReq != null) {
					  context.setMultiPartRequest(secMultiPartReq);
					}
					context.put("ServiceName", serviceName);
					context.setRequestParameters(reqParamMap);
				
					//다음은 ReqeustAttribute 에 Multipart 와 다른 정보가 저장되어있을 경우를 처리한다.
					Enumeration reqAttrENum =request.getAttributeNames();

					// This snapshot includes the PosContext stored just above and any multipart
					// wrapper placed by earlier processing.
					HashMap tmpMapToCopy = new HashMap();
					String eachAttName;
					while(reqAttrENum.hasMoreElements()) {
					  eachAttName = (String) reqAttrENum.nextElement();
					  tmpMapToCopy.put(eachAttName, request.getAttribute(eachAttName));
					}
					context.setRequestAttr(tmpMapToCopy);
				}
				ctrl.doAction(context);
				Object fwdNameObj = context.get(PosWebConstants.FORWARDNAME);
				if (fwdNameObj == null) {
					forward = mapping.findForward("success");
				} else{
					// A forward name copied from the parameter map arrives as String[], so only
					// its first entry is used. A value of any other type leaves forward null and
					// fails below.
					if(fwdNameObj instanceof String[]) {
						String fwdName = ((String[]) fwdNameObj)[0];
						forward = mapping.findForward(fwdName);
					} else if(fwdNameObj instanceof String) {
						forward = mapping.findForward((String) fwdNameObj);
					}
					if(forward==null) {
						// Thrown into this method's own catch block, which switches to the failure
						// forward.
						throw new Exception("Forward Name : [" + fwdNameObj + "] is not exist in this struts-config");
					}
				}
			} else {
				logger.logInfo("Service is Null!");
				forward = mapping.findForward("success");
			}
		} catch (Throwable e) {
			logger.logFatal(e.getMessage(), e);
			
			// An exception the controller has already recorded is kept, and only an empty slot is
			// filled.
			if(context!=null && context.getException()==null ) {
				context.setException(e);
			}

			forward = mapping.findForward("failure");
			if(forward == null) {
				forward = mapping.findForward("success");
			}
		}

		if(forward.getPath().startsWith(PosWebConstants.FORWARDPATH_VAR)) { //$로 시작하면 forward path를 가변적으로 처리한다.
			String tmpPath = null;
			// For example, the path "$nextPage" names the request parameter "nextPage", whose
			// value becomes the forward path.
			tmpPath = forward.getPath().substring(1);  //1 : $를 제외한 길이
			String[] tmpPathValues = (String[]) reqParamMap.get(tmpPath);
			// The parameter map is checked first, so multipart fields are found too.
			String nextPath = tmpPathValues == null ? request.getParameter(tmpPath) : tmpPathValues[0];
			// the chosen page, resolved as the dispatcher does, stays out of WEB-INF and META-INF but for the views under /WEB-INF/jsp/
			String pagePath = nextPath == null || nextPath.startsWith("/") ? nextPath : StringUtils.applyRelativePath(request.getServletPath(), nextPath);
			// For example, "../WEB-INF/web.xml" sent from servlet path "/app/do.action" becomes
			// "/app/../WEB-INF/web.xml". After cleaning and upper-casing it is "/WEB-INF/WEB.XML",
			// which is rejected. The query string and ";" path parameters are removed, and
			// %-escapes are decoded, before the check is made.
			String cleanPath = pagePath == null ? "" : StringUtils.cleanPath(URLDecoder.decode(pagePath.split("\\?")[0].replaceAll(";[^/]*", ""), "UTF-8")).replaceAll("/+", "/").toUpperCase();
			if (cleanPath.startsWith("/META-INF/") || (cleanPath.startsWith("/WEB-INF/") && !cleanPath.startsWith("/WEB-INF/JSP/"))) {
				logger.logError("Forward path [" + nextPath + "] is not a page");
				return mapping.findForward("failure");
			}
			// The page is reached by a server-side forward (redirect false), using the parameter's
			// value as it was given.
			ActionForward DBManageFwd = new ActionForward(forward.getName(), nextPath, false);
			logger.logDebug(forward.getName() + "'s path is " + DBManageFwd.getPath());
			return DBManageFwd;
		} else {
			return forward;
		}

	}
}
