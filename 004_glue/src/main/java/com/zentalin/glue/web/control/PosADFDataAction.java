/*
 * Runs a business service before the normal ADF DataAction lifecycle. When a ServiceName parameter
 * is present, handleLifecycle fills a PosContext on the request from a cached session snapshot,
 * the request parameters and the request attributes, then hands it to the controller from
 * PosBizProvider. For multipart bodies the parameters come from the parser that processUploadFile
 * builds. The controller's "forwardname" entry picks the Struts forward, with "success" as the
 * default and "failure" on error. Two empty hooks let subclasses run code around the lifecycle.
 */
package com.zentalin.glue.web.control;

import com.zentalin.glue.biz.control.PosBizControlIF;
import com.zentalin.glue.biz.control.PosBizProvider;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import oracle.adf.controller.struts.actions.DataAction;
import oracle.adf.controller.struts.actions.DataActionContext;

import org.apache.struts.action.ActionForward;

/**
 * <p>
 *   ADF DataAction Class 
 *   ADF의 DataAction을 상속 받은 컨트롤러이다.
 * </p>
 */
public class PosADFDataAction extends DataAction {
  
  /**
   * 로거 사용.
   * @see com.zentalin.glue.util.log.PosLog
   * @see com.zentalin.glue.util.log.PosLogFactory
   */
  private PosLog logger = PosLogFactory.getLogger(this.getClass());

  /**
   * MultipartRequest로부터 디렉토리지정과 용량한계 값 셋팅을 담당한다.
   * @param request HttpServletRequest
   * @return PosMultipartRequest  
   * @throws Exception 
   */
  protected PosMultipartRequest processUploadFile(HttpServletRequest request)
      throws Exception {
    PosMultipartRequest multipartRequest = null;
    String multiPartSize = null;
    
    // The size limit is looked up in order: a request attribute, then the MaxUploadSize glue
    // property, then the parser's own default.
    multiPartSize = (String) request.getAttribute("MaxUploadSize");
    
    if (multiPartSize != null) {
      // Surrounding spaces are trimmed, so " 10485760 " gives 10485760; text that is not an
      // integer throws NumberFormatException, which reaches the catch in handleLifecycle.
      int maxUploadSize = Integer.parseInt(multiPartSize.trim());
      multipartRequest = new PosMultipartRequest(request, maxUploadSize);
      logger.logInfo(new StringBuffer("Max File Upload Size (From Request)=").append(multiPartSize).toString());
    } else {
      multiPartSize = PosContext.getGlueProperty("MaxUploadSize");
      if(multiPartSize != null) {
        int maxUploadSize = Integer.parseInt(multiPartSize.trim());
        multipartRequest = new PosMultipartRequest(request, maxUploadSize);
        logger.logInfo(new StringBuffer("Max File Upload Size (From glue.properties)=").append(multiPartSize).toString());
      } else {
        multipartRequest = new PosMultipartRequest(request);
        if (logger.isDebugEnabled()) {
          logger.logDebug("Max File Upload Size is Defuault");
        }
      }
    }
    
    // Uploaded files go to the container's temporary directory, which the servlet specification
    // exposes as a File under this attribute.
    String realPath = ((java.io.File) getServlet().getServletContext().getAttribute("javax.servlet.context.tempdir")).getAbsolutePath();

    if (logger.isDebugEnabled()) {
      logger.logDebug(new StringBuffer("Default Upload Path is [").append(realPath).append("]").toString());
    }
    
    multipartRequest.setTargetDirectory(realPath);
    return multipartRequest;
  }
  

  /**
   * 
   * Life Cycle Model
   * <p/>
   * PosBizController로 비즈니스 로직을 처리한 후 ADF의 DataAction 라이프사이클을 수행하고 forward를 지정한다.
   * 
   * @param context ActionContext
   * @throws Exception
   * 
   */
  public void handleLifecycle(DataActionContext context) throws Exception {
    HttpServletRequest req = null;
    ActionForward af = null;
    PosBizControlIF cont = null;
    PosContext ctx = null;
    String formName = null;
    req = context.getHttpServletRequest();
    try {
      beforeHandleLifecycle(context);
      String serviceName = req.getParameter("ServiceName");
      // Without a ServiceName parameter no business code runs and the "success" forward is used.
      if (serviceName != null) {
        cont = PosBizProvider.getController();
        ctx = (PosContext) req.getAttribute("PosContext");
        // A PosContext already stored on this request is reused as is, so none of the session,
        // parameter and attribute copying below is repeated.
        if (ctx == null) {
          ctx = new PosContext();
          req.setAttribute("PosContext", ctx);
        
          String contentType = req.getContentType();
          HttpSession session = req.getSession();
        
          // -- need to make session information 
          HashMap sessionInfo = (HashMap) session.getAttribute("SessionUserData");
          // The snapshot is built once per session and cached under SessionUserData, so attributes
          // added to the session later are not in it.
          if(sessionInfo == null) {
            sessionInfo = new HashMap();
            java.util.Enumeration e = session.getAttributeNames();
            String key = null;
            while(e.hasMoreElements()) {
              key = (String) e.nextElement();
              sessionInfo.put(key, session.getAttribute(key));
            }
            
            session.setAttribute("SessionUserData", sessionInfo);
          }
          ctx.setSessionAttr(sessionInfo);
        
          //processUploadFile
          Map paramMap = req.getParameterMap();
          // Multipart bodies are parsed by PosMultipartRequest, and its parameter map replaces the
          // container's map for the steps below.
          if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")) {
            PosMultipartRequest multipartRequest = processUploadFile(req);
            ctx.setMultiPartRequest(multipartRequest);
            paramMap = multipartRequest.getParameterMap();
          }

          // Only the first ServiceName value is kept.
          String[] sName = (String[]) paramMap.get("ServiceName");

          if (sName != null) {
            ctx.put("ServiceName", sName[0]);
          }
        
          ctx.setRequestParameters(paramMap);
        
          java.util.Enumeration e = req.getAttributeNames();
          String key = null;
          HashMap attrMap = new HashMap();
          while(e.hasMoreElements()) {
            key = (String)e.nextElement();
            attrMap.put(key, req.getAttribute(key));
          }
          ctx.setRequestAttr(attrMap);
        }

        cont.doAction(ctx);
   
        formName = (String) ctx.get("forwardname");
      
        // A "forwardname" set by the business code must match a forward in the action mapping; an
        // unknown name throws here and is handled by the catch below as a failure.
        if(formName != null) {
          af = context.getActionMapping().findForward(formName);
          if(af == null) {
            throw new Exception(new StringBuffer().append("Forward Name : [").append(formName).append("] is not exist in this struts-config").toString());          
          }
        } else {
          af = context.getActionMapping().findForward("success");     
        }
      } else {
        af = context.getActionMapping().findForward("success");
      }
      
    } catch(Throwable e) {
      e.printStackTrace();
      logger.logFatal(e.getMessage(), e);
      // ctx is still null when the error happens before it is created, for example in
      // beforeHandleLifecycle, so the exception is recorded only when a context exists.
      if(ctx != null) {
        ctx.setException(e);
      }
      af = context.getActionMapping().findForward("failure");
      
      // If the mapping defines no "failure" forward, "success" is used instead.
      if(af == null) {
        af = context.getActionMapping().findForward("success");
      }
    }
    
    // The ADF lifecycle and the after-hook run on both the normal and the error path; the forward
    // picked above is applied only afterwards.
    super.handleLifecycle(context);
    afterHandleLifecycle(context);
    
    context.setActionForward(af);
    findForward(context);
    // The stored context is null when no ServiceName was sent.
    context.put("PosContext", ctx);
  }


/**
 * Action Life Cycle를 확장한 실행 메소드이다.
 * 해당 메소드를 오버라이딩방식으로 처리하도록 한다.
 * 
 * 
 * @param context ActionContext
 * 
 * 
 */
public void beforeHandleLifecycle(DataActionContext context)
    throws Exception {
}

  /**
   * Action Life Cycle를 확장한 종료 메소드이다.
   * 해당 메소드를 오버라이딩방식으로 처리하도록 한다.
   * @param context ActionContext
   */
  public void afterHandleLifecycle(DataActionContext context)
      throws Exception {
  }


}
