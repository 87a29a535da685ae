/*
 * Names shared by the security code: the session attribute for the logged-in user, the pageID
 * request parameter and the permit-action activity property.
 */
package com.zentalin.glue.web.security;

/**
 * Security 관련 상수
 * 
 */
public interface PosSecurityConstants {
	public static final String USER_ID         = "security_userID";
	public static final String USER            = "Security_User_Info";
	public static final String PAGE_ID         = "pageID";
	public static final String PERMIT_ACTION_PROPERTY = "permit-action";
}
