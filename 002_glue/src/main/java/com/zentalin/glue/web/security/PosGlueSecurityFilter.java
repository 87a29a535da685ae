package com.zentalin.glue.web.security;

import com.zentalin.glue.biz.control.PosBizControlIF;
import com.zentalin.glue.biz.control.PosBizProvider;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.dao.vo.PosRow;
import com.zentalin.glue.dao.vo.PosRowSet;
import com.zentalin.glue.web.security.exception.PosEventException;
import com.zentalin.glue.web.security.exception.PosLoginException;
import com.zentalin.glue.web.security.exception.PosPageAccessException;
import com.zentalin.glue.web.security.exception.PosSecurityLoaderException;
import com.zentalin.glue.web.security.exception.PosValidRequestException;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Security Framework기능을 제공하는 abstract class를 구현한 concrete class로
 * security-service를 이용해 DB의 로그인 정보를 체크
 * 
 * <pre>
 *  	<filter>
 * 			<filter-name>SecurityFilter</filter-name>
 * 			<filter-class>com.zentalin.glue.web.security.PosGlueSecurityFilter</filter-class>
 * 			<init-param>
 * 			<param-name>login-page</param-name>
 * 			<param-value>/form.jsp</param-value>
 *			</init-param>
 *			<init-param>
 *				<param-name>login-id-name</param-name>
 *				<param-value>user_id</param-value>
 *		</init-param>
 *		<init-param>
 *			<param-name>login-pw-name</param-name>
 *			<param-value>password</param-value>
 *		</init-param>
 *		<init-param>
 *			<param-name>lazy-loading</param-name>
 *			<param-value>false</param-value>
 *		</init-param>
 *		<init-param>
 *			<param-name>use-cache</param-name>
 *			<param-value>true</param-value>
 *		</init-param>
 *		<init-param>
 *			<param-name>use-service-id</param-name>
 *			<param-value>true</param-value>
 *		</init-param>
 *		<init-param>
 *			<param-name>exclude-url-patterns</param-name>
 *			<param-value>/loginForm.jsp,/logout.jsp,/logoutForm.jsp,,/logoutProcess.jsp,/*.vm</param-value>
 *		</init-param>
 * 		</filter>
 *
 * </pre>
 *
 * @see com.zentalin.glue.web.security.PosSecurityFilter
 * @see com.zentalin.glue.web.security.PosGlueDBSecurityLoader
 */
public class PosGlueSecurityFilter extends PosSecurityFilter {
	
	public PosGlueSecurityFilter(){
		loader = new PosGlueDBSecurityLoader();
	}
	
	/* (non-Javadoc)
	 * @see com.zentalin.glue.web.security.PosSecurityFilter#checkSSO(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	public Object checkSSO(ServletRequest req, ServletResponse res, FilterChain filterChain) throws PosLoginException {
		//아무것도 하지 않음.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.zentalin.glue.web.security.PosSecurityFilter#handleException(java.lang.Exception, javax.servlet.ServletRequest, javax.servlet.ServletResponse)
	 */
	public boolean handleException(Exception e,ServletRequest req, ServletResponse res) throws Exception {
		e.printStackTrace();
		if(e instanceof PosEventException){
			throw e;
		}else if(e instanceof PosPageAccessException){
			throw e;
		}else if(e instanceof PosValidRequestException){
			throw e;		
		}else if(e instanceof PosSecurityLoaderException) {
			goToLoginPage(req,res);			
		}else if(e instanceof PosLoginException){
			goToLoginPage(req,res);			
		}

		return true;
	}
	

	/* (non-Javadoc)
	 * @see com.zentalin.glue.web.security.PosSecurityFilter#log(com.zentalin.glue.web.security.PosUserIF)
	 */
	public void log(PosUserIF user) {
		this.logger.logInfo("Login User ID :" + user.getUserID());
		this.logger.logInfo("Login User IP :" + user.getClientIP());
		this.logger.logInfo("Login User Locale :" + user.getLocale());
	}


	/* (non-Javadoc)
	 * @see com.zentalin.glue.web.security.PosSecurityFilter#login(java.lang.String, java.lang.String, javax.servlet.ServletRequest, javax.servlet.ServletResponse)
	 */
	public Object login(String id, String pw, ServletRequest req, ServletResponse res) throws PosLoginException {
		PosContext ctx = new PosContext();
		ctx.put("user_id", id);
		//login 서비스를 통한 정보 가지고 오는 것을 위해
		ctx.put("login", "1");
		ctx.put("ServiceName","security-service");
		PosBizControlIF controller = PosBizProvider.getController();
		try{
			controller.doAction(ctx);
		}catch(Exception e){
			throw new PosSecurityLoaderException(e.getMessage(), e);
		}
		//DB에서 얻은 인증된 사용자 정보 Row
		PosRowSet userInfo = (PosRowSet)ctx.get("glue_user_info");
		PosRow row = null;
		
		if(userInfo!= null && userInfo.hasNext()){
			row = (PosRow)userInfo.next();
			String passwd = (String)row.getAttribute("ENCRYPTED_FOUNDATION_PASSWORD");
			if(passwd != null && !passwd.trim().equals(pw)){
				throw new PosLoginException("Password is wrong!");
			}else if( passwd == null){
				throw new PosLoginException("Check User Information from Security DB(Password is null)!");
			}else{
				//로그인 성공
				return id;
			}
		}else{
			throw new PosLoginException("Your ID is wrong or you have to register !");
		}
		
	}
	
}
