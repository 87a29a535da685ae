/*
 * Handles one incoming TC: wraps it in a PosMESMessageImpl, names the service after the TC ID and
 * hands the context to the controller. Throwables are caught and logged, and 0 is returned in
 * every case; a nonzero returnValue is logged only after the controller has run.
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

public class PosMESTCUAPListener implements IAdapterDataListener 
{
	private PosLog log = PosLogFactory.getLogger(PosMESTCUAPListener.class);

    public PosMESTCUAPListener() {
    }

    /**
     * onData
     * 
     * @param systemName - 송신 System Name
     * @param tc  - TC
     * @param returnValue - 수신 결과 코드(0이 아니면 오류로 기록)
     * 
     * @return 항상 0을 return 한다.
     */
    public int onData(String systemName, String tc, int returnValue) 
    {
        int rtnCode = 0;
    
    	try{
            if( log.isDebugEnabled() ) {
    	        log.logDebug("HMI MES Message TC:: " + tc);
            }
    	        
            PosContext ctx = new PosContext();
            PosMessage msg = new PosMESMessageImpl();
            
            // setTC derives the TC ID from the first eight bytes; a null or empty TC leaves it
            // null, so the service name below becomes null-service.
            msg.setTC( tc );
            ctx.setMessage(msg);

            ctx.put("ServiceName", msg.getTCID()+"-service");
            
            //call controller
            ctx = PosBizProvider.getController().doAction( ctx );
            
            if( log.isDebugEnabled() ) {
	            // The cast fails if the controller put another PosMessage type in the context;
	            // that ClassCastException is caught below.
	            Map mesMsgAttributes = ((PosMESMessageImpl) ctx.getMessage()).getAttributes();
	            Iterator itr = mesMsgAttributes.keySet().iterator();
	            while ( itr.hasNext() ) 
	            {
	                Object key = itr.next();
		            log.logDebug( key + ":" + mesMsgAttributes.get(key) );
	            }
            }
            
    		// The message has already been processed by this point, so a failed receive code does
    		// not stop the controller call.
    		if( returnValue != 0 ) {
    			log.logError("HMI MES TC Receiver error!! : returnCode=" + returnValue);
                returnValue = 0;
    		}
    	}
		catch (Throwable t )
		{
		    log.logError("HMI MES TC Receiver error!! : returnCode=" + returnValue);
		    t.printStackTrace();
		}
    	return rtnCode;
    }

}
