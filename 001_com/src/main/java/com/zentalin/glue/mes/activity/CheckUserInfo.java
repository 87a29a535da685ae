/*
 * Turns the first USER_INFO row into a PosUser: it copies selected columns and the TEMP_PASS_USER
 * flag into an info map, takes the menu list from "root_menu_list", and builds a Locale from the
 * "language" parameter. The user goes into the context under "PosUser", where
 * clearSessionAction.afterExecute reads it to set the login cookie. The locale is stored as
 * session user data under "UserUILocale".
 */
package com.zentalin.glue.mes.activity;

import com.zentalin.glue.biz.activity.PosActivity;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.dao.vo.PosRow;
import com.zentalin.glue.dao.vo.PosRowSetImpl;
import com.zentalin.glue.web.security.PosUser;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CheckUserInfo extends PosActivity {

	@Override
	public String runActivity(PosContext ctx) {
	
		PosRowSetImpl userRowSet = (PosRowSetImpl)ctx.get("USER_INFO");
		// Requires USER_INFO to hold at least one row; CheckAuth rejects an empty or missing set
		// with its own message.
		PosRow userRow = (PosRow)userRowSet.get(0);
		
		BigDecimal userId = (BigDecimal) userRow.getAttribute("USER_ID");
		String userNo = (String)userRow.getAttribute("USER_NO");
		String userName = (String)userRow.getAttribute("USER_NAME");
		String password = (String)userRow.getAttribute("ENCRYPTED_FOUNDATION_PASSWORD");
		String tempPassword = (String)userRow.getAttribute("ENCRYPTED_TEMPORARY_PASSWORD");
		Timestamp startActiveDate = (Timestamp)userRow.getAttribute("START_ACTIVE_DATE");
		Timestamp endActiveDate = (Timestamp)userRow.getAttribute("END_ACTIVE_DATE");
		Timestamp passChangeDate = (Timestamp)userRow.getAttribute("PASSWORD_CHANGE_DATE");
		String workLocation = (String)userRow.getAttribute("WORK_LOCATION");

		// TEMP_PASS_USER is set by CheckAuth; when it is absent the flag defaults to false, so
		// clearSessionAction always gets a non-null value to unbox.
		Boolean isTempPassUser = ((ctx.get("TEMP_PASS_USER")) == null ? false : (Boolean)ctx.get("TEMP_PASS_USER"));

		logger.logInfo("isTempPassUser : " + isTempPassUser);
		
		Map<String, Object> userExtInfo = new HashMap<String, Object>();

		userExtInfo.put("USER_ID", userId);
		userExtInfo.put("USER_NO", userNo);
		userExtInfo.put("USER_NAME", userName);
		userExtInfo.put("ENCRYPTED_FOUNDATION_PASSWORD", password);
		userExtInfo.put("ENCRYPTED_TEMPORARY_PASSWORD", tempPassword);
		userExtInfo.put("START_ACTIVE_DATE", startActiveDate);
		userExtInfo.put("END_ACTIVE_DATE", endActiveDate);
		userExtInfo.put("PASSWORD_CHANGE_DATE", passChangeDate);
		userExtInfo.put("WORK_LOCATION", workLocation);
		userExtInfo.put("TEMP_PASS_USER", isTempPassUser);

		@SuppressWarnings("unchecked")
		List<Map<String, Object>> menu = (List<Map<String, Object>>) ctx.get("root_menu_list");
		String language = null;
		
		Object langObj = ctx.get("language");
		
		//언어 정보가 없으면 한국어로 설정
		if (langObj == null) {
			language = "ko";
		} else {
			// "language" is a parameter array; only its first value is used, e.g. "en" gives
			// Locale("en").
			language = ((String[])ctx.get("language"))[0];
		}

		Locale locale = new Locale(language);

		// The user id is USER_NO, as the security loader makes it and the _mesid cookie holds it.
		PosUser user = new PosUser(userNo, menu, null, userExtInfo, locale);
	
		ctx.setSessionUserData("UserUILocale", locale);
		ctx.put("PosUser", user);

		return "success";
	}

}
