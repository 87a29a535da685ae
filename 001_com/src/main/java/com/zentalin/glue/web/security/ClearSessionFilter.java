/*
 * Servlet filter that clears earlier login state when a request carries any of the EBIZSSO1,
 * MYSAPSSO2 or MYSYSSSO3 parameters. In that case it invalidates the HTTP session and expires the
 * _mesid and _mespw cookies. The request is then always passed down the chain, whether or not
 * clearing happened.
 */
package com.zentalin.glue.web.security;

import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ClearSessionFilter implements Filter {
	
	protected PosLog logger = PosLogFactory.getLogger(this.getClass());
	/**
	 * Destroy method for this filter
	 */
	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain filterChain)
			throws IOException, ServletException {


		HttpServletRequest httpReq = (HttpServletRequest)req;
		HttpServletResponse httpRes = (HttpServletResponse)res;

		String ebizUserId = (String)req.getParameter("EBIZSSO1");
		String unidosUserId=(String)req.getParameter("MYSAPSSO2");
		String irisUserId=(String)req.getParameter("MYSYSSSO3");
		
		// Only the presence of a parameter matters, so an empty value still triggers clearing;
		// clearing is skipped only when all three are absent.
		if(ebizUserId != null || unidosUserId != null|| irisUserId != null){
			clearSession(httpReq);
			clearCookie(httpReq,httpRes);
		}
		
		filterChain.doFilter(req, res);
	}

	/**
	 * Init method for this filter
	 */
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {

	}
	

	void clearSession(HttpServletRequest request) {
		
		// getSession() with no argument creates a session when none exists, so in a standard
		// container the null branch is not taken and a new session may be created and invalidated
		// at once.
		HttpSession session=request.getSession();
		if(session==null) {
			logger.logInfo("session is null");
			return;
		}
		session.invalidate();

	}
	
	void clearCookie(HttpServletRequest request, HttpServletResponse response){

		logger.logInfo("clearCookie");
		Cookie[] cookies = request.getCookies();
		if (cookies==null) return ;
		
		for (int i = 0; i < cookies.length; i++) {
			Cookie cookie = (Cookie)cookies[i];

			if ("_mesid".equals(cookie.getName()) ||
				"_mespw".equals(cookie.getName())) {

				logger.logInfo(cookie.getName() + " Cookie removed");

				// Re-sending the cookie with an empty value, path "/", the Mes.Domain domain and
				// max age 0 makes the browser delete it. Path and domain must match those used
				// when the cookie was set, as in CookieMaker, or the browser keeps the original.
				response.setContentType("text/html");
				cookie.setValue("");
				cookie.setPath("/");
				cookie.setDomain(System.getProperty("Mes.Domain"));
				cookie.setMaxAge(0);
				response.addCookie(cookie);
			}
		}
	}
	
}
