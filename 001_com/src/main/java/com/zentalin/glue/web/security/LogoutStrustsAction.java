/*
 * Struts logout action that invalidates the session and then expires the _mesid, _mespw and
 * JSESSIONID cookies. Each cookie is re-sent with an empty value, path "/", the Mes.Domain domain
 * and max age 0. Any exception is logged and swallowed, so the action always forwards to
 * "success".
 */
package com.zentalin.glue.web.security;

import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * LogoutStrustsAction.java
 * 
 * Session invalidate 하고
 * 쿠키의 기간을 0으로 설정하여 만료 자동 처리를 한다.
 * 
 * - 쿠키와 세션 데이터를 삭제
 */
public class LogoutStrustsAction extends Action {
	/**
	 * Caches the Mes.Domain value on the first execute; if the property is unset the field stays
	 * null and is read again on the next call.
	 */
	private static String DOMAIN = null;
	
	protected PosLog logger = 		PosLogFactory.getLogger(this.getClass());
	
	public ActionForward execute(ActionMapping mapping, ActionForm form,
		HttpServletRequest request, HttpServletResponse response)			
			throws IOException, ServletException {	
		
		try{
			if (DOMAIN == null) DOMAIN = getDomain();
			
	 		// getSession() creates a session if none exists, so invalidate always has a session to
	 		// act on.
	 		HttpSession session = request.getSession();
		 	
			session.invalidate();
			
			Cookie [] cookies = request.getCookies();
			//Cookie value값 삭제
			for (int i = 0 ; cookies != null && i < cookies.length ; i ++) {
				Cookie cookie = cookies[i];
				
				logger.logInfo("cookie name : " + cookie.getName());
				if ("_mesid".equals( cookie.getName() ) || "_mespw".equals(cookie.getName())) {
					response.setContentType( "text/html" );
					cookie.setValue("");
					cookie.setPath("/");
					cookie.setDomain(DOMAIN);
					cookie.setMaxAge(0);
					response.addCookie( cookie );
					
					logger.logInfo("Cookie [" + cookie.getName() + "] is deleted!");
				}
				// The container's session-id cookie is expired the same way, so the browser stops
				// sending the now-invalid id.
				if ("JSESSIONID".equals( cookie.getName() )) {
					cookie.setValue("");
					cookie.setPath("/");
					cookie.setDomain(DOMAIN);
					cookie.setMaxAge(0);
					response.addCookie( cookie );
					
					logger.logInfo("Cookie [" + cookie.getName() + "] is deleted!");
				}
			}
			
			logger.logDebug("Logout에  성공하였습니다.");
			
		}catch (Exception e) {
			logger.logError("Logout 중 Error 발생 : "+e.getMessage());
			e.printStackTrace();
		}

		return mapping.findForward("success");
	}
	
   /**
    * Domain변수 값을 Mes.Domain에서 가져온다.
    * @return Mes.Domain 값
    */
    private static String getDomain(){		
		String mesDomain = System.getProperty("Mes.Domain");    		    	
	    return mesDomain;
	}       
}
