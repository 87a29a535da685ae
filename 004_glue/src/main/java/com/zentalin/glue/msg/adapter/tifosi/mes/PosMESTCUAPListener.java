/*
 * Handles an incoming TC string from the receiving library. It wraps the string in a new message,
 * names the service after the message's interface id, and runs the context through the business
 * controller. It returns 0 on every path, logging failures instead of passing them back to the
 * library.
 */
package com.zentalin.glue.msg.adapter.tifosi.mes;

import com.valtavik.tifosi.common.IAdapterDataListener;
import com.zentalin.glue.biz.control.PosBizProvider;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.msg.PosMESMessageImpl;
import com.zentalin.glue.msg.PosMessage;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

import java.util.Iterator;
import java.util.Map;

/**
 * MES Message Receiver
 */
public class PosMESTCUAPListener implements IAdapterDataListener {

    private PosLog logger = PosLogFactory.getLogger(this.getClass());

    /** receiver Class */
    public PosMESTCUAPListener() {
    }

    public int onData(String ifd, String data, int retVal) {

	try {
	        if (logger.isDebugEnabled()) {
	            logger.logDebug("HMI MES Message TC:: " + data);
	        }
	
	        PosContext ctx = new PosContext();

	        PosMessage msg = new PosMESMessageImpl();
	        // For non-empty data, the TCID becomes the first 8 bytes. Null or empty data leaves it
	        // null, which gives the service name "null-service".
	        msg.setTC(data); //데이터 세팅, msg.tcId값 세팅됨
	        ctx.put("ServiceName", msg.getTCID() + "-service");
	        ctx.setMessage(msg);
	
	        ctx = PosBizProvider.getController().doAction(ctx);
	
	        if (logger.isDebugEnabled()) {
	
	            // The controller returns a context that may be different, so the attributes logged
	            // come from the returned message.
	            msg = ctx.getMessage();
	
	            Map attributes = msg.getAttributes();
	            Iterator iterator = attributes.keySet().iterator();
	            while (iterator.hasNext()) {
        	        Object key = iterator.next();
	                logger.logDebug(key + ":" + attributes.get(key));
	            }
        	}
        	// A non-zero library code is only logged after the service has already run on the
        	// data.
        	if (retVal != 0){
			logger.logError("HMI MES TC Receiver error!! : returnCode=" + retVal);
			retVal=0;
        	}
	} catch (Throwable e) { // 오류를 밖으로 던지지 않는다
		logger.logError("HMI MES TC Receiver error!! : returnCode=" + retVal);
		e.printStackTrace();
		retVal=0;
	}
	return 0;

    }
}
