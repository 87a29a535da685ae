package com.zentalin.glue.web.security;

import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;
import com.zentalin.glue.web.control.PosMultipartRequest;
import com.zentalin.glue.web.security.exception.PosLoginException;
import com.zentalin.glue.web.security.exception.PosPageAccessException;
import com.zentalin.glue.web.security.exception.PosSecurityException;
import com.zentalin.glue.web.security.exception.PosValidRequestException;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public abstract class PosSecurityFilter implements Filter {

	//filter configuration 정보 
    private FilterConfig filterConfig = null;
    protected final PosLog logger   = PosLogFactory.getLogger(this.getClass());	
    //security loader
    protected PosSecurityLoader loader    =null;    
    //로그인 타입
    //Type1: glue base, Type2:SSO or other..
    private String loginType =null;    
    //Type1일 경우 : 로그인 사용자 ID 파라미터 이름
    private String loginIdName =null;
    //Type1일 경우 : 로그인 사용자 PW 파라미터 이름
    private String loginPwName =null;
    //request validation:true, invalidation:false
    private String checkRequestParam =null;    
    //로그인 페이지
    private String loginPageURL =null;
    //loader run type 
    //로그인시: true, filter init: false
    private String lazyloading= null;   
    private String usecache= null;   
    private String useserviceId= null;   
    private String excludeUrlString= null;   
    private String[] excludeUrls = null;   

    /* (non-Javadoc)
     * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
     */
    public void init(FilterConfig filterConfig) throws ServletException {
    	this.logger.logInfo("Securtiy Filter init start....!");
        this.filterConfig = filterConfig;         
        loginType = this.filterConfig.getInitParameter("login-type");
        loginIdName = this.filterConfig.getInitParameter("login-id-name");
        loginPwName = this.filterConfig.getInitParameter("login-pw-name");
        checkRequestParam = this.filterConfig.getInitParameter("check-request");
        loginPageURL = this.filterConfig.getInitParameter("login-page");
        lazyloading = this.filterConfig.getInitParameter("lazy-loading");
        usecache = this.filterConfig.getInitParameter("use-cache");
        useserviceId = this.filterConfig.getInitParameter("use-service-id");
        this.excludeUrlString = this.filterConfig.getInitParameter("exclude-url-patterns");
        if(this.loginIdName == null) {
        		this.loginIdName = "ID";
        }
        if(this.loginPwName == null) {
        		this.loginPwName = "PASSWORD";
        }
        if(this.lazyloading != null && this.lazyloading.equalsIgnoreCase("false")){
        	try{
        		this.loader.load();
        	}catch(Exception e){
        		this.logger.logInfo("Can not loading Security Data", e);
        		throw new ServletException(e);
        	}
        }
        this.loader.setUseCache(usecache);
        this.logger.logInfo("login-type:"+this.loginType);
        this.logger.logInfo("login-id-name:"+this.loginIdName);
        this.logger.logInfo("login-pw-name:"+this.loginPwName);
        this.logger.logInfo("check-request:"+this.checkRequestParam);
        this.logger.logInfo("login-page:"+this.loginPageURL);
        this.logger.logInfo("lazy-loading:"+this.lazyloading);
        this.logger.logInfo("use-cache:"+this.usecache);
        this.logger.logInfo("use-service-id:"+this.useserviceId);
        this.logger.logInfo("exclude-url-patterns:"+this.excludeUrlString);
        this.logger.logInfo("Securtiy Filter init end!");
        if (this.excludeUrlString != null )
        	this.excludeUrls = this.excludeUrlString.split(",");
    }
    /* (non-Javadoc)
     * @see javax.servlet.Filter#destroy()
     */
    public void destroy() {
        this.filterConfig = null;
        
    }
    
    /* (non-Javadoc)
     * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
     */
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain filterChain)
        throws IOException, ServletException {
    	this.logger.logInfo("doFilter : Start Security Filter !");
    	
    	try{
    		//전처리
    		this.beforeFilterProcess(req,res);
    		//pureSecurityLogic
    		HttpSession session = ((HttpServletRequest)req).getSession();
    		PosUserIF user = null;
    		String action = ((HttpServletRequest)req).getRequestURI();
    		boolean isSkip = false;
    		if (this.excludeUrls != null) {
	    		for(int i = 0; i < this.excludeUrls.length; i++){
	    			if (this.isSkipUrl(action, this.excludeUrls[i])){
	    					isSkip = true;
	    					break;
	    			}
	    		}
    		}
    		
        if(! (	action.indexOf(this.loginPageURL) != -1 && 
        			action.indexOf(this.loginPageURL) > -1 && isSkip)) {
     		user =checkUser(session);
        if(user == null){
        		this.logger.logInfo("doFilter : Start login process!!");
        		user = doLogin(req, res, filterChain);
        		if(user == null) throw new PosLoginException("Can not login (User is null)!");
        }
          if(!isSkip) {
        		isValidPage((HttpServletRequest)req, user);
        		validateRequest((HttpServletRequest)req);
          }
       } 

        //최종 처리
        this.afterFilterProcess(req,res);
        
            try {
                filterChain.doFilter(req, res);
            } catch (IOException ioe) {
                throw ioe;
            } catch (ServletException sx) {
                throw sx;
            }
    	}catch(Exception ex){
    		
    		this.logger.logFatal("Security Error !!",ex);
    		try{
    			if(ex instanceof PosSecurityException ){
    				handleException(ex,req,res);
    			}else{
    				throw ex;
    			}
    		}catch(Exception ex2){
    			throw new ServletException(ex2);
    		}
    	}finally{
    		//쓰레드 로컬 제거
    		PosMenuIF menu = PosMenu.getCurPage();
    		if(menu != null){
    			menu.clearCurPage();
    		}
    	}
 
    }
    
    //session에서 ID 체크
    protected PosUserIF checkUser(HttpSession session){
    	return (PosUserIF)session.getAttribute(PosSecurityConstants.USER);
    }

	/**
	 * 
	 * 사용자가 해당 페이지에 접근하고 해당 service를 실행할 수 있는 권한을 가지고 있는지 여부를 판단		
	 * Security를 적용하기 위해서는 pageID파라미터를 request parameter에 첨부해야함
	 *
	 * 권한 불일치시 다음의 Exception 발생
	 * @exception 페이지 접근권한 불일치시 : PosPageAccessException("You can not access this Page ["+pageID+"]!")  
	 * @exception service 실행 권한 불일치시 : PosPageAccessException("You can not execute this service["+serviceID+"]!")
	 *    
	 * @param req
	 * @param user
	 * @throws PosPageAccessException
	 */
	protected void isValidPage(HttpServletRequest req, PosUserIF user)  throws PosPageAccessException{
		
		String requestUrl = req.getRequestURI();
		//페이지 체크
		String pageID = req.getParameter(PosSecurityConstants.PAGE_ID);
		String serviceID = req.getParameter("ServiceName");
		if( pageID == null && this.useserviceId != null && this.useserviceId.equals("true" )) {
			pageID = serviceID;
		}
		
		
		//멀티파트일경우 여기에 처리
		String contentType = req.getContentType();
		PosMultipartRequest multiPart = null;
		String maxUploadSize      = null;
		if(contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")){
			
			try{
				maxUploadSize = PosContext.getGlueProperty("MaxUploadSize");	
				if(maxUploadSize != null) {
					int size = Integer.parseInt(maxUploadSize.trim()); 
					multiPart = new PosMultipartRequest(req, size);	
					this.logger.logInfo("Max File Upload Size (From glue.properties)=" + maxUploadSize);
				} else {
					multiPart = new PosMultipartRequest(req);
						this.logger.logInfo("Max File Upload Size is Defuault");
				}
				//Request에 multipartObject를 저장해놓아 다음단계(formBean 내부에서 참조하기 위해)
				//이단계에서 생성하는 이유는 form-bean에서 정보를 추출하는 단계에서 매번 생성할경우
				//비용이 많이 들기 때문에 여기서 미리 설정할경우 멀티파트 객체를 생성하지 않기위해..
				req.setAttribute("multipartrequestBySecurity", multiPart);
				
				//pageId, service ID값을 재설정하기 위해 
				pageID = multiPart.getParameter(PosSecurityConstants.PAGE_ID);
				serviceID = multiPart.getParameter("ServiceName");
				if( pageID == null && this.useserviceId != null && this.useserviceId.equals("true" )) {
					pageID = serviceID;
				}
			}catch(Exception e){
				throw new PosPageAccessException(e.getMessage(),e);
			}
		}
		//이제 페이지 권한체크
			
		if(pageID == null){
			throw new PosPageAccessException("The '"+PosSecurityConstants.PAGE_ID+"' "
								+"must not be null in the Request Parameter!");
		}
		
		this.logger.logInfo("isValidPage : Start check page access with pageID["+pageID+"]!!");		
		
		
		List menus = user.getMenu();				
		PosMenuIF menu = null;
		PosMenuIF curPage = null;
	
		for ( int i=0; i < menus.size(); i++ ) {
			if ( menus.get(i) != null ) {
				menu = (PosMenuIF) menus.get(i);
				curPage = menu.isPermitPage(pageID);
				//현재 접근페이지를 ThreadLocal에 설정해놓아 밸리데이션할때 사용할 수 있도록 처리
				PosMenu.setCurPage(curPage);
				//finally에서 ThreadLocal초기화를 해줘야..
				//매번 쓰레드가 재사용시 정상적으로 로직 처리..
				if(curPage != null){
					break;
				}
			}
		}
		if(curPage == null){
			throw new PosPageAccessException("You can not access this Page ["+pageID+"]! " );
		}
		if (serviceID != null && PosMenu.getCurPage().getService()!= null) {
			if (containsService(PosMenu.getCurPage().getService(), serviceID)) {
			} else {
				throw new PosPageAccessException("You can not execute this service[" + serviceID+ "]! ");
			}
		} else {
			this.logger.logInfo("isValidPage : Valid Service check is skiped in this URL[" + requestUrl + "]!!");
		}

	}
	
	protected boolean containsService(String services, String serviceID){
		int from = 0;
		int idx;
		while(from <= services.length() && (idx = services.indexOf(serviceID, from)) != -1){
			int end = idx + serviceID.length();
			if((idx == 0 || !isServiceNameChar(services.charAt(idx - 1)))
					&& (end == services.length() || !isServiceNameChar(services.charAt(end)))){
				return true;
			}
			from = idx + 1;
		}
		return false;
	}

	private boolean isServiceNameChar(char c){
		return Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == '.';
	}

	public boolean isSkipUrl(String requestUrl, String skipPattern){
		
		boolean isSkip = false;
		String urlPattern = skipPattern;

		String path = null;
		String extension = null;
		// check for simple case: no '*'
		if( urlPattern.indexOf('*') < 0 ) {
			path = urlPattern;
			if (requestUrl.indexOf(path)> -1) {
				return true;
			} 
		// patterns containing '*'
		} else {
			int i = urlPattern.lastIndexOf('/');
			String file;
			if( i >= 0 ) {
				path = urlPattern.substring(0, i+1);
				file = urlPattern.substring(i+1);
			} else {
				file = urlPattern;
			}
	
			// check for case: `/*'
			if( file.equals("*") ) {
				extension = "*";
				if (requestUrl.indexOf(path)> -1) {
					return true;
				}
			// check for general extension cases
			} else  if( file.startsWith("*.") ) {
				extension = file.substring( file.indexOf('.') + 1 );
				if (path != null ) {
					if (requestUrl.indexOf(path)> -1 && requestUrl.indexOf(extension)> -1) {
						return true;
					}
				} else {
					if (requestUrl.indexOf(extension)> -1) {
						return true;
					}
				}
			} 
		}
		return isSkip;
}
	


	/**
	 * 로그인 처리를 실행
	 * 로그인 타입에 따른 custom화된 로직 수행
	 * @param req
	 * @param res
	 * @param filterChain
	 * @return
	 * @throws Exception
	 */
	private PosUserIF doLogin(ServletRequest req, ServletResponse res, FilterChain filterChain) throws Exception{
		PosUserIF user = null;
		//Authenticate 여부에 따른 사용자id 결정
		if(this.loginType != null && this.loginType.equalsIgnoreCase("sso")){
			//SSO 처리를 처음 단계에 수행
			Object ssoObject = checkSSO(req, res, filterChain);
			if(ssoObject == null){
				throw new PosLoginException("The SSO connection value is null");
			}			
			user = this.loader.getUser(ssoObject);
			if(user == null){
				throw new PosLoginException("Can not load your info from loader");
			}
			user.setSsoInfo(ssoObject);
		}else{
			// 사용자가 입력한 사용자 id/pw
			String id = req.getParameter(this.loginIdName);
			String pw = req.getParameter(this.loginPwName);		
			if(id == null || pw  == null){
				throw new PosLoginException("User Login ID, Password is null!");
			}

			Object userID  = login(id,pw,req,res);
			this.logger.logInfo("Login is valid ["+userID+"]!");
			user = this.loader.getUser(userID);
			if(user == null){
				throw new PosLoginException("Can not load your info from loader");
			}
		}		
		HttpSession oldSession = ((HttpServletRequest)req).getSession(false);
		if(oldSession != null){
			oldSession.invalidate();
		}
		HttpSession session = ((HttpServletRequest)req).getSession();
		//사용자 정보 세션에 저장
		session.setAttribute(PosSecurityConstants.USER, user);		
		//locale 처리
		Locale locale = user.getLocale();
		if(locale == null){
			locale = PosContext.getDefaultUILocale();
		}
		//session이 생성된상태이기 때문에 여기서... 
		setLocation(session, locale);
		
		String requestIP = ((HttpServletRequest)req).getRemoteAddr();
		user.setClientIP(requestIP);
		log(user);
		return user;
	}
	/**
	 * session에 UI Locale을 설정
	 * @param session
	 * @param locale
	 */
	public void setLocation(HttpSession session,Locale locale){
		session.setAttribute("UserUILocale",locale);
	}
	
	public void goToLoginPage(ServletRequest req,  ServletResponse res) throws Exception{
		RequestDispatcher dispatcher = req.getRequestDispatcher(this.loginPageURL);  
		dispatcher.forward(req,res);			
	}

	public void goToPage(ServletRequest req,  ServletResponse res, String gotoURL) throws Exception{
			RequestDispatcher dispatcher = req.getRequestDispatcher(gotoURL);  
			dispatcher.forward(req,res);			
	}
	
	 
	
	public boolean validateRequest(HttpServletRequest req) throws PosValidRequestException{
		return true;
	}
	
    /**
     * The return type indicates whether to continue its execution.
     * @param e
     * @param res
     * @throws Exception
     */
    public abstract boolean handleException(Exception e, ServletRequest req, ServletResponse res) throws Exception;
    
    /**
     * SSO를 체크하는 pure security logic
     * @param req 
     * @param res 
     * @param filterChain sso Token..등 해당 정보를 불러 필요한 정보를 check
     */
    public abstract Object checkSSO(ServletRequest req, ServletResponse res, FilterChain filterChain) throws PosLoginException;
    
    /**
     * default 처리 되는 로깅 logic(default info level)
     * @param user
     */
    public abstract void log(PosUserIF user);
    
    /**
     * @param id
     * @param pw
     * @return
     */
    public abstract Object login(String id, String pw, ServletRequest req, ServletResponse res) throws PosLoginException;
    
    
	protected void  beforeFilterProcess(ServletRequest req, ServletResponse res){
    	return;
    }
    protected void  afterFilterProcess(ServletRequest req, ServletResponse res){
    	return;
    }
    public PosLog getLogger(){
    	return this.logger;
    }

	/**
	 * @return Returns the excludeUrls.
	 */
	public String[] getExcludeUrls() {
		return this.excludeUrls;
	}
	/**
	 * @return Returns the loginIdName.
	 */
	public String getLoginIdName() {
		return this.loginIdName;
	}
	/**
	 * @return Returns the loginPageURL.
	 */
	public String getLoginPageURL() {
		return this.loginPageURL;
	}
	/**
	 * @return Returns the loginPwName.
	 */
	public String getLoginPwName() {
		return this.loginPwName;
	}
	/**
	 * @return Returns the loginType.
	 */
	public String getLoginType() {
		return this.loginType;
	}
	/**
	 * @return Returns the usecache.
	 */
	public String getUsecache() {
		return this.usecache;
	}
	/**
	 * @return Returns the useserviceId.
	 */
	public String getUseserviceId() {
		return this.useserviceId;
	}
}
