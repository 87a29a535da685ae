package com.zentalin.glue.biz.activity;

import com.zentalin.glue.PosException;
import com.zentalin.glue.component.PosComponentFactory;
import com.zentalin.glue.component.PosComponentIF;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

/**
 * Method를 기반으로 이를 수행하기 위한 Re-Usable한 Activity를 정의한다.
 * method property에 기반하여 method name을 기준으로 해당 Component를 수행한다.
 */
public class PosReuseActivity extends PosActivity {

	private PosLog reuseLogger;

	public PosReuseActivity() {
		// Logs under the PosActivity name instead of this subclass's name.
		reuseLogger = PosLogFactory.getLogger(PosActivity.class);
	}




	/**
	 * Re-Usable 여부를 판단하여 Re-Use 로직에 의해 해당 Component를 수행한다.
	 * 
	 * Parameter로 전달된 Property중 서비스 method name을 기준으로 수행한다. 수행은
	 * PosComponentFactory를 활용하여 수행한다.
	 * 
	 * @see PosComponentFactory
	 */
	public String runActivity(PosContext context) {
		if (reuseLogger.isDebugEnabled()) {
			reuseLogger.logDebug("PosReuseActivity is running.");
		}

		// The method property is required. If it is unset, service.equals throws
		// NullPointerException.
		String service = getProperty("method");

		if (getProperty("msgObjKey") != null) {
			context.put("msgObjKey", getProperty("msgObjKey"));
		}

		if (getProperty("jobClassName") != null) {
			// The context keys differ in case from the property names, as in jobClassName and
			// "JobClassName". Readers must use the capitalized key.
			context.put("JobClassName", getProperty("jobClassName"));
		}

		if (getProperty("jobMethodName") != null) {
			context.put("JobMethodName", getProperty("jobMethodName"));
		}

		int id = 0;

		// Component ID of the requested service method
		if (service.equals("createMessage")) {
			// These numbers are the IDs passed to PosComponentFactory.getComponent, so each one
			// must match the component registered there.
			id = 1;
		} else if (service.equals("parseMessage")) {
			id = 2;
		} else if (service.equals("sendMessage")) {
			id = 3;
		} else if (service.equals("createFileMessage")) {
			id = 4;
		} else if (service.equals("parseFileMessage")) {
			id = 5;
		} else if (service.equals("sendFileMessage")) {
			id = 6;
		} else if (service.equals("executeJobScheduler")) {
			id = 7;
		}

		else {
			reuseLogger.logError("Not support Reuse Component Type.");
			// Method names are matched exactly and with case.
			throw new PosException("Not support Reuse Component Type : " + "service method property -" + service);
		}

		PosComponentFactory factory = PosComponentFactory.getInstance();
		PosComponentIF component = factory.getComponent(id);
		component.processComponent(context);

		return "success";
	}
}
