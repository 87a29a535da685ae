/*
 * Struts action that resets the login state around its main step. beforeExecute may redirect to
 * the login page, then invalidates the session and expires the "_mesid" and "_mespw" cookies.
 * afterExecute runs only if a PosUser was placed in the request's PosContext: it writes a fresh
 * "_mesid" cookie holding SapSSO.encrypt of the upper-case USER_NO, which SapSSO.getCookieId later
 * decrypts, and stores login flags in a new session.
 */
package com.bravatro.glue.web.control;

import com.bravatro.glue.security.ext.sso.SapSSO;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;
import com.zentalin.glue.web.control.PosGenericAction;
import com.zentalin.glue.web.security.PosUser;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class clearSessionAction extends PosGenericAction {

	protected PosLog logger = PosLogFactory.getLogger(this.getClass());
	
	@Override
	public void beforeExecute(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response) {

		ServletContext servletContext = request.getSession().
			getServletContext();
		String galaxyPage = "http://m90."+System.getProperty("Mes.Domain")+servletContext.getInitParameter("loginGalaxyPage");

		// Requests without USER_NO are sent to the login page, but the method does not return, so
		// the session and cookies below are still cleared.
		if(request.getParameter("USER_NO")==null){
			try {
				galaxyPage = galaxyPage.replace("..", ".");
				response.sendRedirect(galaxyPage);
			} catch (IOException e) {
				e.printStackTrace();
			}	
		}

		//1. Session 정보 삭제
		clearSession(request);
		logger.logInfo("====== 1. session 정보 삭제 - clearSession() ======");

		//2. Cookie 정보 삭제
		clearCookie(request, response);
		logger.logInfo("====== 2. cookie 정보 삭제 - clearCookie() ======");
	}

	@Override
	public void afterExecute(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response) {

		// A PosContext request attribute must be set before this runs, since ctx is dereferenced
		// without a check.
		PosContext ctx = (PosContext)request.getAttribute("PosContext");

		PosUser user = (PosUser)ctx.get("PosUser");

		if (user == null)
			return;

		Map<String, Object> userInfoMap = user.getUserInfoMap();


		// Upper-cased so the cookie value for a user does not depend on the case in which USER_NO
		// was stored or entered.
		String userNo = ((String)userInfoMap.get("USER_NO")).toUpperCase();
		String pwNo = SapSSO.encrypt(userNo);

		String mesDomain = System.getProperty("Mes.Domain");
		Boolean isTempPassUser = (Boolean)userInfoMap.get("TEMP_PASS_USER");
		
    // Path "/" and the Mes.Domain domain match what clearCookie uses to expire it, so a later
    // clear targets this same cookie.
    Cookie cookie = new Cookie("_mesid", pwNo);
		cookie.setPath("/");
		cookie.setDomain(mesDomain);
		cookie.setHttpOnly(true);
		cookie.setSecure(request.isSecure());
		response.addCookie(cookie);

		logger.logInfo("CookieMaker - _mesid : " + userNo);
		logger.logInfo("Cookie is registered");
		logger.logInfo("isTempPassUser : " + isTempPassUser);

		Cookie[] cookies = request.getCookies();
		
		if (cookies != null) {
			logger.logInfo("total cookie count : " + cookies.length);
		} else {
			logger.logInfo("total cookie count : 0");
		}

		// The session was invalidated in beforeExecute, so getSession() here starts a new one that
		// receives the attributes below.
		HttpSession session = request.getSession();
		
		//도메인 변경 통지가 필요한 경우에만 세션에 저장
		String isDomainNotify = (String)request.getParameter("isDomainNotify");
		logger.logInfo("isDomainNotify : " + isDomainNotify);
		if ( "/M9041/loginGalaxy.do".equals(request.getRequestURI()) ) {
		    session.setAttribute("Security_User_Info",user);
		}
		
		if ("Y".equals(isDomainNotify) ) {
			session.setAttribute("isDomainNotify", isDomainNotify);
		}

		// Requires TEMP_PASS_USER to be a non-null Boolean in the user info map, because it is
		// unboxed here.
		if (isTempPassUser) {
			session.setAttribute("isTempPassUser", isTempPassUser);
		}
	}

	void clearSession(HttpServletRequest request) {

		HttpSession session = request.getSession();
		session.invalidate();
	}

	/**
	 * Expires cookies by sending each back with an empty value and max age 0; path and domain are
	 * reset to "/" and Mes.Domain because the browser only deletes a cookie whose path and domain
	 * match the stored one.
	 */
	void clearCookie(
		HttpServletRequest req, 
		HttpServletResponse res) {

		Cookie cookies[] = req.getCookies();	
		Cookie cookie;

		if (cookies == null)
			return;
		
		for (int i = 0; i < cookies.length; i ++) {
			cookie = cookies[i];
			if (("_mesid".equals(cookie.getName()))||
					("_mespw".equals(cookie.getName()))) {
				res.setContentType("text/html");
				cookie.setValue("");
				cookie.setPath("/");
				cookie.setDomain(System.getProperty("Mes.Domain"));
				cookie.setMaxAge(0);
				res.addCookie(cookie);
			}
		}
	}
}
