package com.zentalin.glue.web.security;

import com.zentalin.glue.biz.control.PosBizControlIF;
import com.zentalin.glue.biz.control.PosBizProvider;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.web.security.exception.PosSecurityLoaderException;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * PosUserIF Implementation <br>
 * <p>  
 * PosUser object is create -  if isIncludeMenu is true, Menu Object create in first time
 * 							-  if isIncludeMenu is false, Menu Object was not create in runtime 
 * 	</p>
 */
public class PosUser implements Cloneable , Serializable, PosUserIF {

	private static final long serialVersionUID = 1L;
	
	private List menu = null;
	private Object ssoInfo = null;
	private Map userInfo = null;
	private String userID = null;
	private Locale locale = null;
	private String clientIP = null;
	
	/**
	 * Defaults to true, so getMenu returns the stored list unless setIncludeMenu(false) is called.
	 */
	private boolean isIncludeMenu = true;
	
	private String tempMenuKey = null;
	private Map tempMap = null;
	
	/**
	 * Constructor
	 */
	public PosUser(){}
	
	public PosUser(String user_id,List menu,Object sso_info,Map user_info,Locale locale){
		this.menu = menu;
		this.ssoInfo = sso_info;
		this.userInfo = user_info;
		this.locale = locale;
		this.userID = user_id;
	}
	
	/**
	 * Get User Menu Information
	 * 
	 * @return list Menu Information List
	 */
	public List getMenu() {
		if(isIncludeMenu) 
			return menu; 
		else{
			// With menus not included, every call runs the business controller again on a fresh
			// context built from tempMap. It then reads the result under tempMenuKey, so
			// setTempMap and setTempMenuKey must be called first.
			PosContext ctx = new PosContext();
			ctx.putAll(tempMap);
			
			PosBizControlIF controller = PosBizProvider.getController();
			try {
				controller.doAction(ctx);
			} catch (Exception e) {				
				// Checked failures from the controller are rethrown unchecked, keeping the
				// original as the cause.
				throw new PosSecurityLoaderException(e.getMessage(),e);
			}
			
			return (List)ctx.get(tempMenuKey);
		}
	}
	
	/**
	 * Set User Menu List
	 * 
	 * @see com.zentalin.glue.web.security.PosMenuIF
	 * @see com.zentalin.glue.web.security.PosMenu
	 */
	public void setMenu(List menu) {
		this.menu = menu;
	}
	
	/**
	 * Get Sigle Sign On Information
	 * @return Object
	 */
	public Object getSsoInfo() {
	    return ssoInfo;
	}
	
	/**
	 * Set Single Sign On Information and it can be user defined type.
	 * 
	 * @param sso
	 */
	public void setSsoInfo(Object sso) {
	    ssoInfo = sso;
	}
	
	/**
	 * Get User Information Map  
	 * @return Map
	 */
	public Map getUserInfoMap() {
		return userInfo;
	}
	
	/**
	 * Set User Information Map
	 * @param userInfo
	 */
	public void setUserInfoMap(Map userInfo) {
		this.userInfo = userInfo;
	}

	/**
	 * Get User Information for user defined attribute
	 * 
	 * @param key
	 * @return the value, or null if no user info map is set
	 */
	public Object getUserInfo(Object key) {
	    if(this.userInfo != null){
	        return this.userInfo.get(key);
	    }
	    else
	        return null;
	}

	/**
	 * Set User Information
	 * 
	 * @param key
	 * @param info
	 */
	public void setUserInfo(Object key,Object info) {

		// With no map set, the value is dropped without error. A map has to come from the
		// constructor or setUserInfoMap first.
		if(this.userInfo != null)
			this.userInfo.put(key,info);

	}
	
	/**
	 * Get User ID
	 * @return String
	 */
	public String getUserID() {
		return userID;
	}
	
	/**
	 * Set User ID
	 * 
	 * @param id User ID
	 */
	public void setUserID(String id) {
		this.userID = id;
	}
	
	/**
	 * Get User Locale
	 * 
	 * @return Locale
	 */
	public Locale getLocale() {
		return locale;
	}
	
	/**
	 * Set User Locale
	 * 
	 * @param locale
	 */
	public void setLocale(Locale locale) {
		this.locale = locale;
	}
	
	/**
	 * Get User Client IP
	 * 
	 * @return Client IP
	 */
	public String getClientIP() {		
		return clientIP;
	}
	
	public void setClientIP(String id) {
		this.clientIP = id;
	}

	/**
	 * Set isIncludeMenu 
	 * if isIncludeMenu is true, Menu Object create in first time
	 * if isIncludeMenu is false, Menu Object was not create in runtime 
	 * 
	 * @param isIncludeMenu
	 */
	public void setIncludeMenu(boolean isIncludeMenu) {
		this.isIncludeMenu = isIncludeMenu;
	}

	public void setTempMenuKey(String key) {
		this.tempMenuKey = key;
	}
	
	public void setTempMap(Map map) {
		// The previous map is emptied before it is replaced, so any other holder of that map sees
		// it cleared.
		if (tempMap != null) {
			tempMap.clear();
			tempMap = null;
		}
		this.tempMap = map;		
	}
}
