/*
 * Does no work beyond logging a debug line that the security-login service ran, and returns
 * "success".
 */
package com.zentalin.glue.mes.activity;

import com.zentalin.glue.biz.activity.PosActivity;
import com.zentalin.glue.context.PosContext;

public class PosSecurityLogin extends PosActivity {

	public String runActivity(PosContext posContext) {
		logger.logDebug("securitylogin-service 정상 실행");
		return "success";
	}
}
