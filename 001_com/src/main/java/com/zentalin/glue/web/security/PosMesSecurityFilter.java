/*
 * Resolves who the caller of each web request is and checks whether they may open the requested
 * page and run the requested service. checkSSO tries identity sources in a fixed order, and the
 * first one that yields an id wins: the session user, the SSO cookie helper, three encrypted
 * request parameters, the encrypted _mesid cookie, and finally a USER_NO/USER_PW form login. Every
 * path except the session one records the login through the userLogging-service business call. The
 * parameter and form paths also write a fresh encrypted _mesid cookie. beforeFilterProcess binds
 * the session to that cookie, and the static MES_DOMAIN is shared by all instances. Failures
 * surface as exceptions that handleException turns into login.jsp redirects.
 */
package com.zentalin.glue.web.security;

import com.bravatro.glue.security.AESCrypto;
import com.bravatro.glue.security.ext.sso.SapSSO;
import com.zentalin.glue.biz.control.PosBizControlIF;
import com.zentalin.glue.biz.control.PosBizProvider;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.dao.vo.PosRow;
import com.zentalin.glue.dao.vo.PosRowSet;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;
import com.zentalin.glue.web.control.PosMultipartRequest;
import com.zentalin.glue.web.security.exception.PosEventException;
import com.zentalin.glue.web.security.exception.PosLoginException;
import com.zentalin.glue.web.security.exception.PosPageAccessException;
import com.zentalin.glue.web.security.exception.PosSecurityException;
import com.zentalin.glue.web.security.exception.PosSecurityLoaderException;
import com.zentalin.glue.web.security.exception.PosValidRequestException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class PosMesSecurityFilter extends PosSecurityFilter {
	/********** Logger ***********/
	protected PosLog logger = PosLogFactory.getLogger(this.getClass());

	/**
	 * Drops the session when the session user's id differs from the decrypted _mesid cookie. A
	 * missing cookie yields null, which never equals the id, so removing the cookie also ends the
	 * session and stops checkSSO from taking its session shortcut. getSession() here creates a
	 * session if none exists.
	 */
	protected void beforeFilterProcess(ServletRequest request, ServletResponse response){
		HttpSession session = ((HttpServletRequest) request).getSession();
		// The same attribute key is read by checkSSO.
		PosUser user = (PosUser) session.getAttribute("Security_User_Info");
		
		if (user == null) {
			return;
		}
		
		String sessionUserId = user.getUserID();
		String cookieUserId = getIdFromMesCookie((HttpServletRequest) request);
		logger.logInfo("beforeFilterProcess sessionUserId------" + sessionUserId);
		logger.logInfo("beforeFilterProcess cookieUserId------" + cookieUserId);
		
		if (!sessionUserId.equals(cookieUserId)) {
			session.invalidate();
		}
	}

	public PosMesSecurityFilter() {
		// Replaces the inherited loader field with the database-backed loader.
		this.loader = new PosMesDBSecurityLoader();
	}
	
	/**
	 * Null until the first parameter or form login calls getDomain, then shared across all
	 * instances and threads. makeCookie uses it as the cookie domain. It stays null if the
	 * Mes.Domain property is absent.
	 */
	private static String MES_DOMAIN = null;

	
	/**
	 * Expires every _mesid and _mespw cookie sent with the request by re-adding it with an empty
	 * value, path "/" and max age 0, which tells the browser to delete it. The domain here is the
	 * raw Mes.Domain property, so a leading dot is kept, whereas MES_DOMAIN has it stripped. The
	 * method returns at once when the request carries no cookies.
	 */
	void clearCookie(HttpServletRequest request, HttpServletResponse response) {
		logger.logInfo("######## <<<<< PosMesSecurityFilter.clearCookie() ########");
		
		// 쿠키를 제거한다.
		Cookie[] cookies = request.getCookies();
		Cookie cookie = null;
		if (cookies == null)
			return;
		for (int i = 0; i < cookies.length; i++) {
			cookie = cookies[i];
			if ("_mesid".equals(cookie.getName())
					|| "_mespw".equals(cookie.getName())) {
				logger.logDebug("쿠키삭제 : " + cookie.getName());
				response.setContentType("text/html");
				cookie.setValue("");
				cookie.setPath("/");
				cookie.setDomain(System.getProperty("Mes.Domain"));
				cookie.setMaxAge(0);
				response.addCookie(cookie);
			}
		}
		logger.logInfo("######## PosMesSecurityFilter.clearCookie() >>>>> ########");
	}

	/**
	 * Returns the resolved user id as a String. It throws PosLoginException when no source
	 * identifies the user, or when a supplied token or password is rejected.
	 */
	public Object checkSSO(ServletRequest request, ServletResponse response, FilterChain chain) throws PosLoginException {
		logger.logInfo("######## <<<<< PosMesSecurityFilter.checkSSO() ########");
		HttpServletRequest httpReq = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;
		HttpSession session = httpReq.getSession();
		PosUser user = (PosUser) session.getAttribute("Security_User_Info");
		if (user != null) {
			logger.logInfo(" Session Id : " + user.getUserID());
			return user.getUserID();
		}

		String ssoId = null;
		// Any exception from the SSO helper is only logged, so the request falls through to the
		// parameter checks instead of failing.
		try {
			// SSO Cookie가 있는지 여부를 확인한다.
			ssoId = SapSSO.getSSOId((HttpServletRequest) request, (HttpServletResponse) response);
			logger.logInfo("Check SSO Cookie : " +ssoId);
			
			if (ssoId != null) {
				logging(ssoId, "");
				return ssoId;
			}
		} catch (Exception e) {
			logger.logError("Check SSO Cookie - SSO ID 가져오는 중 에러 발생 : " + e.getMessage());
		}
		
		// 유니도스 서블릿에서 파라미터로 넘어온 사용자 ID가 있는지 확인한다. for UNIDOS(CNET)
		String unidosUserId = request.getParameter("MYSAPSSO2");
		if (unidosUserId != null) {
			logger.logInfo("###MYSAPSSO2 UserID en : " + unidosUserId + " for UNIDOS");
			
			String unidosUserIdDecryped = null;
			try {
				// Any decryption failure, including a token made with another day's key, becomes
				// the same unregistered-user login error.
				unidosUserIdDecryped = AESCrypto.decrypt(unidosUserId, this.getKey(System.getProperty("KEYSTORE_CAVIS")));
			} catch (Exception e) {
				throw new PosLoginException("등록되지 않은 사용자입니다. \nMES 권한 관리자에게 문의하시기 바랍니다.", e);
			}
			logger.logInfo("###MYSAPSSO2 UserID de : " + unidosUserIdDecryped + " for UNIDOS");
			logger.logInfo("###MYSAPSSO2 Domain : " + MES_DOMAIN);
			// isVaildUserID asks security-service for the id and is false when no row comes back.
			if (!isVaildUserID(unidosUserIdDecryped))
				throw new PosLoginException("등록되지 않은 사용자입니다. \nMES 권한 관리자에게 문의하시기 바랍니다.");
			// Must run before makeCookie, which reads MES_DOMAIN as the cookie domain.
			if (MES_DOMAIN == null) {
				MES_DOMAIN = getDomain();
			}
			makeCookie(request, response, "_mesid", unidosUserIdDecryped);

			logging(unidosUserIdDecryped, "");
			logger.logInfo("######## PosMesSecurityFilter.checkSSO() - UniDos(CNET) >>>>> ########");

			return unidosUserIdDecryped;
		}

		// 이비지 서블릿에서 파라미터로 넘어온 사용자 ID가 있는지 확인한다. for EBIZ(SNET)
		String ebizUserId = request.getParameter("EBIZSSO1");
		if (ebizUserId != null) {
			logger.logInfo("###EBIZSSO1 UserID en : " + ebizUserId + " for EBIZ");
			
			String ebizUserIdDec = null;
			try {
				// Uses its own key property, so a token built for one parameter does not decrypt
				// under another.
				ebizUserIdDec = AESCrypto.decrypt(ebizUserId, this.getKey(System.getProperty("KEYSTORE_EBIZ")));
			} catch (Exception e) {
				throw new PosLoginException("등록되지 않은 사용자입니다. \nMES 권한 관리자에게 문의하시기 바랍니다.", e);
			}
			logger.logInfo("###EBIZSSO1 UserID de : " + ebizUserIdDec + " for EBIZ");
			logger.logInfo("###EBIZSSO1 Domain : " + MES_DOMAIN);
			if (!isVaildUserID(ebizUserIdDec))
				throw new PosLoginException("등록되지 않은 사용자입니다. \nMES 권한 관리자에게 문의하시기 바랍니다.");
			if (MES_DOMAIN == null) {
				MES_DOMAIN = getDomain();
			}
			makeCookie(request, response, "_mesid", ebizUserIdDec);

			logging(ebizUserIdDec, "");
			logger.logInfo("######## PosMesSecurityFilter.checkSSO() - EBIZ(SNET) >>>>> ########");

			return ebizUserIdDec;
		}
		
		// MY시스템에서 파라미터로 넘어온 사용자 ID가 있는지 확인한다.
		String mySysSsoId = request.getParameter("MYSYSSSO3");
		if (mySysSsoId != null) {
			logger.logInfo("###MYSYSSSO3 UserID en : " + mySysSsoId + " for MY시스템");
			
			String mySysUserIdDec = null;
			try {
				// Uses its own key property, so a token built for one parameter does not decrypt
				// under another.
				mySysUserIdDec = AESCrypto.decrypt(mySysSsoId, this.getKey(System.getProperty("KEYSTORE_MYSYS")));
			} catch (Exception e) {
				throw new PosLoginException("등록되지 않은 사용자입니다. \nMES 권한 관리자에게 문의하시기 바랍니다.", e);
			}
			logger.logInfo("###MYSYSSSO3 UserID de : " + mySysUserIdDec + " for MY시스템");
			logger.logInfo("###MYSYSSSO3 Domain : " + MES_DOMAIN);
			if (!isVaildUserID(mySysUserIdDec))
				throw new PosLoginException("등록되지 않은 사용자입니다. \nMES 권한 관리자에게 문의하시기 바랍니다.");
			if (MES_DOMAIN == null) {
				MES_DOMAIN = getDomain();
			}
			makeCookie(request, response, "_mesid", mySysUserIdDec);

			logging(mySysUserIdDec, "");
			logger.logInfo("######## PosMesSecurityFilter.checkSSO() - MY시스템 >>>>> ########");

			return mySysUserIdDec;
		}

		// MES 쿠키가 있는지 확인한다.(모든 Case마다 전부 통과하는 곳 쿠키에 담겨져 있으면 무조건 통과)
		String mesId = this.getIdFromMesCookie((HttpServletRequest) request);
		logger.logInfo("Check MES Cookie : " + mesId);
		
		if (mesId != null) {
			logging(mesId, "");
			
			logger.logInfo("######## PosMesSecurityFilter.checkSSO() 6666 >>>>> ########");
			return mesId;
		}

		// no login case : login.jsp 에서 넘겨 받은 변수
		String id = request.getParameter("USER_NO");
		String pw = request.getParameter("USER_PW");
		logger.logInfo("화면 ID : " + id + " 화면 PW : ****");
		if (id != null && pw != null) {
			mesId = (String) this.login(id, pw, request, response);
			if (mesId != null) {

				logging(mesId, "");
				logger.logInfo("######## PosMesSecurityFilter.checkSSO() - MES Cookie >>>>> ########");
				return mesId;
			} else {
				throw new PosLoginException("SSO 인증자가 아님.");
			}
		} else {
			throw new PosLoginException("잘못 접근된 사용자.");
		}
	}
	
	/**
	 * Prefixes today's date, formatted as eight digits in yyyyMMdd order using the default time
	 * zone, to the given key material. For example, the result is those eight digits followed by
	 * the property value, so the key changes at local midnight and both sides must agree on the
	 * day.
	 */
	private String getKey(String key) {
		
		SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat ( "yyyyMMdd", Locale.KOREA ); 
		Date currentDate = new Date(); 
		String strDate = mSimpleDateFormat.format ( currentDate ); 
				
		return strDate+key;
	}

	/**
	 * Returns the decrypted value of the first cookie named _mesid. It returns null when the
	 * browser sent no cookies, when no cookie has that name, or when the value decrypts to null.
	 * Later _mesid cookies are never examined.
	 */
	private String getIdFromMesCookie(HttpServletRequest request) {
		logger.logInfo("######## <<<<< PosMesSecurityFilter.getIdFromMesCookie() ########");
		
		Cookie[] cookies = request.getCookies();
		if (cookies == null) {
			logger.logInfo("Cookie가 Null입니다. Cookie 설정을 허용으로 바꿔야 함.");

			return null;
		}
		
		int cSize = cookies.length;
		logger.logDebug("Cookie 수 : " + cookies.length);

		for (int i = 0; i < cSize; i++) {
			if ("_mesid".equals(cookies[i].getName())) {
				String cookieValue = decrypt(cookies[i].getValue());
				logger.logInfo("Cookie Name [_mesid] 찾았음. " + cookieValue);
				
				if (cookieValue != null) {
					logger.logInfo("######## PosMesSecurityFilter.getIdFromMesCookie() - Cookie is not null >>>>> ########");
					return cookieValue;
				} else {
					logger.logInfo("######## PosMesSecurityFilter.getIdFromMesCookie() - Cookie is null >>>>> ########");
					return null;
				}
			}
		}
		logger.logInfo("MES Cookie를 찾지 못함!");
		// ID가 남아 있지 않으면 null을 반환한다.
		return null;
	}
	
	/**
	 * Runs userLogging-service through the shared business controller. Callers in this class
	 * always pass an empty user name. PosSecurityLoaderException is thrown here without a throws
	 * clause, so it is unchecked, and handleException maps it to the user-or-menu message.
	 */
	public void logging(String userNo, String userName) {
		PosContext ctx = new PosContext();
		ctx.put("user_no", userNo);
		ctx.put("user_name", userName);
		ctx.put("ServiceName", "userLogging-service");

		PosBizControlIF controller = PosBizProvider.getController();
		try {
			controller.doAction(ctx);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PosSecurityLoaderException(e.getMessage(), e);
		}
	}

	/**
	 * Puts the same context keys as login, so both rely on the controller filling glue_user_info
	 * with a row set. The result is true when that set has at least one row and false when it is
	 * null or empty.
	 */
	public boolean isVaildUserID(String id) throws PosSecurityException {
		PosContext ctx = new PosContext();
		ctx.put("user_id", id);
		ctx.put("login", "1");
		ctx.put("ServiceName", "security-service");

		PosBizControlIF controller = PosBizProvider.getController();
		try {
			controller.doAction(ctx);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PosSecurityLoaderException(e.getMessage(), e);
		}

		PosRowSet userInfo = (PosRowSet) ctx.get("glue_user_info");
		if (userInfo != null && userInfo.hasNext()){
			logger.logInfo("DB에서 찾은 사용자 : " + id);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Looks the user up, decrypts the stored password from the first row, and compares it trimmed
	 * and case-insensitively with pw. On success it writes the _mesid cookie for id and returns
	 * id. An unknown user, a null stored password and a mismatch each throw PosLoginException with
	 * a distinct message.
	 */
	public Object login(String id, String pw, ServletRequest request, ServletResponse response) throws PosSecurityException {
		logger.logInfo("######## <<<<< PosMesSecurityFilter.login() ########");

		PosContext ctx = new PosContext();
		ctx.put("user_id", id);
		ctx.put("login", "1");
		ctx.put("ServiceName", "security-service");

		PosBizControlIF controller = PosBizProvider.getController();

		// Resolved before the cookie is written at the end of the method.
		if (MES_DOMAIN == null) {
			MES_DOMAIN = getDomain();
		}
		logger.logInfo("### Domain : " + MES_DOMAIN);
		
		try {
			controller.doAction(ctx);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PosSecurityLoaderException(e.getMessage(), e);
		}
		PosRowSet userInfo = (PosRowSet) ctx.get("glue_user_info");
		if (userInfo != null && userInfo.hasNext()) {
			PosRow row = userInfo.next();

			// 화면에서 입력한 [비밀번호]를 체크함.
			String passwd = decrypt((String) row.getAttribute("ENCRYPTED_FOUNDATION_PASSWORD"));
			// A null stored password is routed into this branch so it can throw its own message
			// below, rather than failing on trim().
			if (passwd == null || passwd.trim().equalsIgnoreCase(pw)) {
				logger.logDebug("복호화된 패스워드 동일");
				
				if (passwd == null) {
					throw new PosLoginException("비밀번호가 null입니다. 관리자에게 문의하시기 바랍니다.");
				}
			} else {
				logger.logError("복호화된 패스워드 동일하지 않음.");
				throw new PosLoginException("사용자 아이디(사번) 또는 비밀번호 오류입니다.");
			}
		} else {
			throw new PosLoginException("등록되지 않은 사용자입니다. \nMES 권한 관리자에게 문의하시기 바랍니다.");
		}
		makeCookie(request, response, "_mesid", id);

		logger.logInfo("######## PosMesSecurityFilter.login() >>>>> ########");

		return id;
	}

	/**
	 * Clears any old _mesid and _mespw cookies first, then adds the new encrypted cookie with path
	 * "/", domain MES_DOMAIN and HttpOnly set. The Secure flag is set only when the request itself
	 * arrived over a secure channel. The returned cookie is ignored by every caller in this class.
	 */
	private Cookie makeCookie(ServletRequest request, ServletResponse response,
			String cookieName, String cookieValue) {
		logger.logInfo("######## <<<<< PosMesSecurityFilter.makeCookie() ########");

		// 쿠키를 제거한다.
		Cookie[] cookies = ((HttpServletRequest) request).getCookies();
		this.clearCookie((HttpServletRequest) request, (HttpServletResponse) response);

		// 쿠키를 새로 만든다.
		Cookie cookie = new Cookie(cookieName, this.encrypt(cookieValue));
		cookie.setPath("/");
		cookie.setDomain(MES_DOMAIN);
		cookie.setHttpOnly(true);
		cookie.setSecure(request.isSecure());
		logger.logInfo("["+cookieName+"] 쿠키 신규  생성 : " + cookieValue);
		((HttpServletResponse) response).addCookie(cookie);

		logger.logInfo("######## PosMesSecurityFilter.makeCookie() >>>>> ########");
		return cookie;
	}

	private String encrypt(String value) {
		logger.logDebug(value +" -> ****");
		// A null value passes through as null instead of reaching the helper.
		return (value == null) ? null : SapSSO.encrypt(value);
	}

	private String decrypt(String value) {
		logger.logDebug(value +" -> ****");
		// A null value passes through as null, which getIdFromMesCookie and login treat as no id
		// and no password.
		return (value == null) ? null : SapSSO.decrypt(value);
	}

	/**
	 * Logs the user's id, client IP and locale, writing the password only as a mask.
	 */
	public void log(PosUserIF user) {
		logger.logInfo("Login User ID :" + user.getUserID());
		logger.logInfo("Login User Password :****");
		logger.logInfo("Login User IP :" + user.getClientIP());
		logger.logInfo("Login User Locale :" + user.getLocale());
	}

	/**
	 * Checks exception types in order and acts on the first match. Most types log a message and
	 * redirect to login.jsp with an errMsg query value. A PosValidRequestException is logged
	 * directly. A PosLoginException logs its own message, or a default when it is empty, but
	 * redirects with a generic text. A PosMesSecurityException is logged with no redirect, and any
	 * other type produces nothing. The method always returns true.
	 */
	public boolean handleException(Exception e, ServletRequest request,
			ServletResponse response) throws Exception {
		String errorMsg = null;
		if (e instanceof PosEventException) {
			this.writeMsgToRes(response, "Button에 대한 권한 없음!!!");
			this.goToPage(request, response, "login.jsp?errMsg=Button에 대한 권한 없음!!!");
		} else if (e instanceof PosPageAccessException) {
			this.writeMsgToRes(response, "권한이 없는 Page에 접근하였습니다.");
			this.goToPage(request, response, "login.jsp?errMsg=권한이 없는 Page에 접근하였습니다.");
		} else if (e instanceof PosValidRequestException) {
			logger.logError("보안에 위반되는 Request Parameter!!!");
			this.goToPage(request, response, "login.jsp?errMsg=보안에 위반되는 Request Parameter!!!");
		} else if (e instanceof PosSecurityLoaderException) {
			this.writeMsgToRes(response, "User 또는 Menu정보를 가져오지 못함!!!");
			this.goToPage(request, response, "login.jsp?errMsg=User 또는 Menu정보를 가져오지 못함!!!");
		} else if (e instanceof PosLoginException) {
			String err = e.getMessage();
			if (err == null || "".equals(err)) {
				err = "Login 실패!!! 관리자에게 문의하시기 바랍니다.";
			}
			this.writeMsgToRes(response, err);
			this.goToPage(request, response, "login.jsp?errMsg=Login에 실패했습니다.");
		} else if (e instanceof PosMesSecurityException) {
			e.printStackTrace();
			this.writeMsgToRes(response, "익스플로러의 쿠키 설정을 [허용]으로 변경하시기 바랍니다!!!"+e.getMessage());
		}

		return true;
	}

	/**
	 * Records msg in the error log.
	 */
	private void writeMsgToRes(ServletResponse res, String msg)
			throws Exception {
		logger.logError(msg);
	}

	/**
	 * Reads Mes.Domain and strips one leading dot. For example, ".a.b" becomes "a.b" and "a.b" is
	 * left as is. A null or empty property is returned unchanged.
	 */
	private static String getDomain() {
		String mesDomain = System.getProperty("Mes.Domain");
		if (mesDomain != null && mesDomain.length() > 0 && mesDomain.startsWith(".")) {
			mesDomain = mesDomain.substring(1);
		}
		return mesDomain;
	}
	
	
	/**
	 * 해당 페이지에 대한 권한이 있는지를 확인함. 제외 URL로 정의된 Url은 검사하지 않음.
	 */
	protected void isValidPage(HttpServletRequest req, PosUserIF user) throws PosPageAccessException {

		String requestUrl = req.getRequestURI();
		String serviceID = null;
		String[] _excludeUrls = this.getExcludeUrls();

		// Any exclude pattern that matches the request URI ends the check with access allowed.
		if (_excludeUrls != null)
			for (int p = 0; p < _excludeUrls.length; p++) {
				if (isSkipUrl(requestUrl, _excludeUrls[p])) {
					return;
				}
			}

		// Request Parameter에서 pageID를 얻는다.
		String pageID = req.getParameter("pageID");
		serviceID = req.getParameter("ServiceName");

		String _useserviceId = this.getUseserviceId();
		// When the useserviceId setting is "true", ServiceName stands in for a missing pageID.
		if (pageID == null && _useserviceId != null && _useserviceId.equals("true")) {
			pageID = serviceID;
		}

		/*
		 * For MultipartRequest
		 */
		String contentType = req.getContentType();

		PosMultipartRequest multiPart = null;
		String maxUploadSize = null;
		// For multipart bodies, pageID and ServiceName are re-read from the parsed request and
		// replace the earlier values even when they come back null. The parsed request is kept as
		// a request attribute. A non-numeric MaxUploadSize or any parse failure becomes a
		// PosPageAccessException.
		if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")) {
			try {
				maxUploadSize = PosContext.getGlueProperty("MaxUploadSize");
				if (maxUploadSize != null) {
					int size = Integer.parseInt(maxUploadSize.trim());
					multiPart = new PosMultipartRequest(req, size);
					logger.logInfo("Max File Upload Size (From glue.properties)=" + maxUploadSize);
				} else {
					multiPart = new PosMultipartRequest(req);
					logger.logInfo("Max File Upload Size is Defuault");
				}

				req.setAttribute("multipartrequestBySecurity", multiPart);
				pageID = multiPart.getParameter("pageID");
				serviceID = multiPart.getParameter("ServiceName");
				if (pageID == null && _useserviceId != null && _useserviceId.equals("true")) {
					pageID = serviceID;
				}
			} catch (Exception e) {
				throw new PosPageAccessException(e.getMessage(), e);
			}
		}

		if (pageID == null) {
			throw new PosPageAccessException("The 'pageID' must not be null in the Request Parameter!");
		}

		logger.logInfo("isValidPage : Start check page access with pageID[" + pageID + "]!!");

		/*
		 * 유저 권한 정보의 메뉴(권한이 있는 화면들) 리스트 중에서 해당 Page를 찾는다. 해당 Page가
		 * 메뉴리스트에 Page가 없는 경우 NULL로 리턴한다.
		 */
		List menus = user.getMenu();
		PosMenuIF menu = null;
		PosMenuIF curPage = null;
		for (int i = 0; i < menus.size(); i++) {
			if (menus.get(i) == null)
				continue;
			menu = (PosMenuIF) menus.get(i);
			curPage = ((PosMesMenu) menu).isPermitPage(pageID, curPage);
		}

		// Stored before the null check, so a denied page also leaves null as the current page.
		PosMenu.setCurPage(curPage);

		// A missing page is denied. If no service was requested or the page defines none, the
		// service check is skipped. Otherwise containsService must accept serviceID.
		if (curPage == null) {
			throw new PosPageAccessException("You can not access this Page [" + pageID + "]! ");
		} else if (serviceID == null || PosMenu.getCurPage().getService() == null) {
			logger.logInfo("isValidPage : Valid Service check is skiped in this URL[" + requestUrl + "]!!");
			
		} else {
			logger.logDebug(">>>>>>> service id : " + PosMenu.getCurPage().getService() + " serviceID : " + serviceID);

			if (!containsService(PosMenu.getCurPage().getService(), serviceID)) {
				throw new PosPageAccessException("You can not execute this service[" + serviceID + "]! ");
			}
			
		}
	}
}
