/*
 * Loads one user through the security-service. It puts the key and a menu flag into a fresh
 * context, runs the business controller, and builds a PosUser from the first glue_user_info row
 * and the root_menu_list menus. The no-argument load does nothing and returns false. Any
 * controller failure or an empty result raises PosSecurityLoaderException, which
 * PosGlueSecurityFilter handles by forwarding to the login page.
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

/**
 * Glue Application의 security-service를 통해
 * 사용자 정보를 DB에서 로드
 * 
 * @see com.zentalin.glue.web.security.PosSecurityFilter
 * @see com.zentalin.glue.web.security.PosSecurityLoader
 */
public class PosGlueDBSecurityLoader extends PosSecurityLoader {

	public boolean load() throws Exception {
		//glue라서 할.일없.음.
		return false;
	}

	protected PosUser load(Object key) throws Exception {
		PosContext ctx = new PosContext();
		ctx.put("user_id", key);
		//security-service를 통해 메뉴 정보를 가지고 오기 위해
		ctx.put("menu", "1");
		ctx.put("ServiceName","security-service");
		PosBizControlIF controller = PosBizProvider.getController();
		try{
			controller.doAction(ctx);
		}catch(Exception e){
			throw new PosSecurityLoaderException(e.getMessage(), e);
		}
		//DB에서 얻은 인증된 사용자 정보 Row
		PosRowSet userInfo = (PosRowSet)ctx.get("glue_user_info");
		PosUser user = null;
		Map userExtInfo = null;
		List menu = null;
		PosRow row = null;
		String userID = null;
		// Only the first row is read; any further rows are ignored.
		if(userInfo != null && userInfo.hasNext()){
			row = (PosRow)userInfo.next();
			userExtInfo = new HashMap();
			userExtInfo.put("USER_ID",row.getAttribute("USER_ID"));
			userExtInfo.put("USER_NO", row.getAttribute("USER_NO"));
			userExtInfo.put("USER_NAME", row.getAttribute("USER_NAME"));
			userExtInfo.put("ENCRYPTED_FOUNDATION_PASSWORD", row.getAttribute("ENCRYPTED_FOUNDATION_PASSWORD"));
			userExtInfo.put("START_ACTIVE_DATE", row.getAttribute("START_ACTIVE_DATE"));
			userExtInfo.put("END_ACTIVE_DATE", row.getAttribute("END_ACTIVE_DATE"));			
			menu = (List)ctx.get("root_menu_list");
			// USER_NO, not the lookup key, becomes the user's ID.
			userID = (String)row.getAttribute("USER_NO");
			user = new PosUser(userID,menu,null,userExtInfo,null);
		}else{
			throw new PosSecurityLoaderException("Can not find User Info from User Key:"+key);
		}
		return user;

	}

}
