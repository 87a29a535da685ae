package com.zentalin.glue.biz.activity;

import com.zentalin.glue.PosException;
import com.zentalin.glue.component.PosComponentFactory;
import com.zentalin.glue.component.PosComponentIF;
import com.zentalin.glue.context.PosContext;

/**
 * 1. factory - component(method)
 * 2. component.processComponent
 */
public class PosReuseActivity extends PosActivity
{
	public String runActivity(PosContext ctx) {
        if(logger.isDebugEnabled()) {
            logger.logDebug("PosReuseActivity is running.");
        }
        // the components read their layout bean id from the context key "layout"
        if(getProperty(PosServiceParamIF.LAYOUT) != null) ctx.put("layout", getProperty(PosServiceParamIF.LAYOUT));

        String method = getProperty(PosServiceParamIF.METHOD);

        // Copied into the context before processComponent runs. The context keys differ in case
        // from the property names: property "jobClassName" is stored as "JobClassName" (a String[]
        // like a request parameter, as the scheduler component reads it).
        if(getProperty(PosServiceParamIF.MSG_OBJ_KEY) != null)
        {
            ctx.put("msgObjKey", getProperty(PosServiceParamIF.MSG_OBJ_KEY));
        }
        if(getProperty(PosServiceParamIF.JOB_CLASS_NAME) != null)
        {
            ctx.put("JobClassName", new String[] {getProperty(PosServiceParamIF.JOB_CLASS_NAME)});
        }
        if(getProperty(PosServiceParamIF.JOB_METHOD_NAME) != null)
        {
            ctx.put("JobMethodName", new String[] {getProperty(PosServiceParamIF.JOB_METHOD_NAME)});
        }

        // Maps "method" to factory component types 1 to 7. A missing method throws
        // NullPointerException; an unknown one is logged and thrown as PosException.
        int componentType = 0;
        if(method.equals("createMessage"))
            componentType = 1;
        else if(method.equals("parseMessage"))
            componentType = 2;
        else if(method.equals("sendMessage"))
            componentType = 3;
        else if(method.equals("createFileMessage"))
            componentType = 4;
        else if(method.equals("parseFileMessage"))
            componentType = 5;
        else if(method.equals("sendFileMessage"))
            componentType = 6;
		else if(method.equals("executeJobScheduler")) {
			componentType = 7;
			ctx.put("_job_detail_bean_name_",getProperty(PosServiceParamIF.JOB_NAME));

        } else {
            String s = "Not support Reuse Component Type.";
        	logger.logError(s);
            throw new PosException(new StringBuffer("Not support Reuse Component Type : service method property -").append(method).toString());
        }

        PosComponentIF comp = PosComponentFactory.getInstance().getComponent(componentType);
		// looks up the scheduler bean; the result is not used
		PosContext.getBeanFactory().getBeanObject("scheduler");

		comp.processComponent(ctx);

        return "success";
    }
}
