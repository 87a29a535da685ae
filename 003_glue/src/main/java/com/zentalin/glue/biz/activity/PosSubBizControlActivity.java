/*
 * Runs another configured service as a nested step of the current flow, using the service name and
 * new-transaction flag from this activity's properties.
 */
package com.zentalin.glue.biz.activity;

import com.zentalin.glue.PosException;
import com.zentalin.glue.biz.constants.PosBizControlConstants;
import com.zentalin.glue.biz.control.PosBizControlIF;
import com.zentalin.glue.biz.control.PosBizProvider;
import com.zentalin.glue.context.PosContext;

/**
 * @desc 다른 서비스로 실행되고 돌아오는 Activity로 선언이 필요하다.
 */
public class PosSubBizControlActivity extends PosActivity {
	
	public String runActivity(PosContext ctx) {
	
		PosBizControlIF controller = PosBizProvider.getController();
		
		String nextServiceName = this.getProperty(PosBizControlConstants.SERVICE_NAME);
        // Only "true", ignoring case, gives true; a missing property gives false.
        boolean isNewTX = Boolean.valueOf(this.getProperty(PosBizControlConstants.NEW_TRANSACTION)).booleanValue();
        
		ctx.put(PosBizControlConstants.SERVICE_NAME, nextServiceName);
        
        try {
            controller.doSubController(ctx, isNewTX);
        } catch (PosException e) {
            // A shared transaction must fail as a whole, so the error goes up to the caller; with
            // its own transaction the failure is logged, stored in the context and mapped to the
            // failure outcome.
            if(! isNewTX) throw e;

            this.logger.logFatal("Sub Service[" + name + "] Transaction is Fail!", e);
            ctx.setException(e);
            return PosBizControlConstants.FAILURE;
        }                
		
		return PosBizControlConstants.SUCCESS;
	}
}
