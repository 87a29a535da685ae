/*
 * Builds a site-wide "_mesid" cookie from the logged-in user's USER_NO, encrypted, and scoped to
 * the domain in system property Mes.Domain. It stores the cookie in the context under "_mesid" and
 * returns "success".
 */
package com.zentalin.glue.mes.activity;

import com.bravatro.glue.security.ext.sso.SapSSO;
import com.zentalin.glue.biz.activity.PosActivity;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.web.security.PosUser;

import java.util.Map;

import javax.servlet.http.Cookie;

public class CookieMaker extends PosActivity {

	@Override
	public String runActivity(PosContext ctx) {

		// Requires a PosUser under "PosUser" in the context; without one the next call throws
		// NullPointerException.
		PosUser user = (PosUser) ctx.get("PosUser");

		Map map = user.getUserInfoMap();

		String mesDomain = System.getProperty("Mes.Domain");

		Cookie cookie = new Cookie("_mesid", SapSSO.encrypt((String) map.get("USER_NO")));
		cookie.setPath("/");
		cookie.setDomain(mesDomain);
		this.logger.logInfo("CookieMaker - _mesid : " + (String) map.get("USER_NO"));
		ctx.put("_mesid", cookie);

		return "success";
	}
}
