package com.zentalin.glue.biz.activity;

import com.zentalin.glue.context.PosContext;

/**
 * 다른 수행 Activity로 이동하기 위한 router역할을 수행하는 Activity이다. 이동을 위한 Router의 이름은
 * "router"를 사용하여 구성한다.
 * 
 */
public class PosDefaultRouter extends PosActivity {

	/**
	 * Router 역할을 수행하면, return값은 "router"로 제공한다.
	 * 
	 * @param context
	 *            Activity 수행을 위한 정보
	 */
	public String runActivity(PosContext context) {
		// Ignores the context and always gives "router" as the transition value.
		return "router";
	}
}
