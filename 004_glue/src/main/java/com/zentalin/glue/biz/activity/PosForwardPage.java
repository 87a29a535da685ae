/*
 * Copies the forwardname property into the context under the key "forwardname" and reports
 * success; nothing else in the context is read.
 */
package com.zentalin.glue.biz.activity;

import com.zentalin.glue.context.PosContext;

public class PosForwardPage extends PosActivity {

    /*
     * (non-Javadoc)
     * 
     * @see com.zentalin.glue.biz.activity.PosActivity#runActivity(com.zentalin.glue.context.PosContext)
     */
    public String runActivity(PosContext ctx) {
        ctx.put("forwardname", getProperty("forwardname"));
        return "success";
    }
}
