/*
 * Declares get/set pairs for per-user state: a menu list, an untyped single-sign-on object, a map
 * of user attributes plus keyed single-value access, user ID, locale and client IP.
 */
package com.zentalin.glue.web.security;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public interface PosUserIF {
	public List getMenu();

	public void setMenu(List menu);

	public Object getSsoInfo();

	public void setSsoInfo(Object ssoInfo);

	public Map getUserInfoMap();

	public void setUserInfoMap(Map userInfoMap);

	public Object getUserInfo(Object key);

	public void setUserInfo(Object key, Object userInfo);

	public String getUserID();

	public void setUserID(String userID);

	public Locale getLocale();

	public void setLocale(Locale locale);

	public String getClientIP();

	public void setClientIP(String clientIP);
}
