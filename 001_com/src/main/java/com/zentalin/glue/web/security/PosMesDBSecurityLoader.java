/*
 * Loads a user for the security layer by running the business service "security-service" with the
 * upper-cased key as user_id. It reads the first glue_user_info row into a PosUser whose ID is
 * USER_NO, whose menus come from root_menu_list and whose extra info holds selected user columns.
 * A service failure and a missing user row both end in PosSecurityLoaderException.
 */
package com.zentalin.glue.web.security;

import com.zentalin.glue.biz.control.PosBizControlIF;
import com.zentalin.glue.biz.control.PosBizProvider;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.dao.vo.PosRow;
import com.zentalin.glue.dao.vo.PosRowSet;
import com.zentalin.glue.web.security.exception.PosSecurityLoaderException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PosMesDBSecurityLoader extends PosGlueDBSecurityLoader {
		

	@Override
	public boolean load() throws Exception {
		// The no-argument load loads nothing and reports false; users are loaded one key at a time
		// through load(Object).
		return false;
	}
	
	/**
	 * <p>security-service를 실행하여 사용자 정보와 메뉴 정보를 로딩한다.</p>
	 * 사용자 정보가 없을 경우 Exception 이 던져진다.
	 */
	@Override
	protected PosUser load(Object key) throws Exception {
		
		PosContext ctx = new PosContext();
		// The key must be a String; upper-casing it means "abc" and "ABC" look up the same user.
		ctx.put("user_id", ((String)key).toUpperCase());
		ctx.put("ServiceName", "security-service");
		
		PosBizControlIF controller = PosBizProvider.getController();
		try {
			controller.doAction(ctx);
		} catch (Exception e) {
			// Wraps any service failure and keeps the original exception as the cause.
			throw new PosSecurityLoaderException(e.getMessage(), e);
		}
		
		
		PosRowSet userInfo   = (PosRowSet)  ctx.get("glue_user_info");
		PosUser user =null;
		
		Map userExtInfo  = null;
		  
		List menu = null;
		// Only the first row is used; any further rows are ignored.
		if(userInfo != null && userInfo.hasNext()) {
			PosRow userInfoRow = userInfo.next();
			userExtInfo = new HashMap();
			userExtInfo.put("USER_ID", userInfoRow.getAttribute("USER_ID")); 		
			userExtInfo.put("USER_NO", userInfoRow.getAttribute("USER_NO"));
			userExtInfo.put("USER_NAME", userInfoRow.getAttribute("USER_NAME"));
			userExtInfo.put("ENCRYPTED_FOUNDATION_PASSWORD", userInfoRow.getAttribute("ENCRYPTED_FOUNDATION_PASSWORD"));
			userExtInfo.put("ENCRYPTED_TEMPORARY_PASSWORD", userInfoRow.getAttribute("ENCRYPTED_TEMPORARY_PASSWORD"));
			userExtInfo.put("START_ACTIVE_DATE", userInfoRow.getAttribute("START_ACTIVE_DATE"));
			userExtInfo.put("END_ACTIVE_DATE", userInfoRow.getAttribute("END_ACTIVE_DATE"));
			userExtInfo.put("PASSWORD_CHANGE_DATE", userInfoRow.getAttribute("PASSWORD_CHANGE_DATE"));
			userExtInfo.put("WORK_LOCATION", userInfoRow.getAttribute("WORK_LOCATION"));
			userExtInfo.put("SESSION_ID", userInfoRow.getAttribute("SESSION_ID"));
			userExtInfo.put("SESSION_END", userInfoRow.getAttribute("SESSION_END"));

			// PosMesGetMenuInfo publishes its menu tree under this key in the context; the value
			// is null if no step put it there.
			menu = (List)ctx.get("root_menu_list");
			
			// The user's ID is USER_NO, not the USER_ID used as the lookup key.
			String userID= (String)userInfoRow.getAttribute("USER_NO");
			user = new PosUser(userID,menu,null,userExtInfo,null);
			return user;
		} else {
			throw new PosSecurityLoaderException("Can not find User Info from User Key:" + key);
		}
 
	}
}
