/*
 * Receives notice of an incoming message file, reads it into messages, and runs them through the
 * controller under a service named after the first message's TC ID. Any Throwable is caught and
 * logged so nothing propagates back to the caller, and the result is 0 in every case. A nonzero
 * returnValue is only logged, and only after processing has finished.
 */
package com.zentalin.glue.msg.adapter.tifosi.mes;

import com.valtavik.tifosi.common.IAdapterDataListener;
import com.zentalin.glue.biz.control.PosBizProvider;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.msg.PosMessage;
import com.zentalin.glue.msg.util.PosMessageUtil;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

import java.util.Iterator;
import java.util.Map;

public class PosMESFileUAPListener implements IAdapterDataListener 
{
	private PosLog log = PosLogFactory.getLogger(PosMESFileUAPListener.class);

    public PosMESFileUAPListener() {
    }
    
    /**
     * Advances only inside the debug branch, so it numbers the files that were logged rather than
     * all received files.
     */
    int count = 0;
    /**
     * onData
     * 
     * @param systemName - 송신 System Name
     * @param fileName  - Data File Path
     * @param returnValue - 수신 결과 코드(0이 아니면 오류로 기록)
     * 
     * @return 항상 0을 return 한다.
     */
    public int onData(String systemName, String fileName, int returnValue) 
    {
        int rtnCode = 0;
    
    	try{

            if( log.isDebugEnabled() ) {
            	log.logDebug("Received file : " + fileName + " :: count -"+(count++));
            	log.logDebug("IFD is : " + systemName);
            	log.logDebug("return code : " + returnValue);
            }
            
            PosContext ctx = new PosContext();
            ctx.setMessagesFileName(fileName);
    		
            // 파일 읽어서 메시지로 변환
            ctx = PosMessageUtil.readFile(ctx);
            PosMessage[] msgs = ctx.getMessages();
            // With an empty message array this throws and the catch logs it; a null TC ID makes
            // the service name null-service.
            ctx.put("ServiceName", msgs[0].getTCID()+"-service");
    		
            //call controller
            ctx = PosBizProvider.getController().doAction( ctx );
            
            // The controller's messages are read back only at debug level, so the attribute dump
            // costs nothing otherwise.
            if( log.isDebugEnabled() ) {
                PosMessage[] resultMsgs = ctx.getMessages();
    			for( int i=0; i<resultMsgs.length; i++ ) {
    				log.logDebug("msg : " + i);
    				Map mesMsgAttributes = resultMsgs[i].getAttributes();
    				Iterator itr = mesMsgAttributes.keySet().iterator();
    				while ( itr.hasNext() ) {
    					Object key = itr.next();
    					log.logDebug( key + ":" + mesMsgAttributes.get(key) );
    				}
    			}
    		}
    				
			if( returnValue != 0 ) {
				log.logError("HMI MES File TC Receiver error!! : returnCode=" + returnValue);
                returnValue = 0;
			}
    	}
		catch (Throwable t )
		{
		    log.logError("HMI MES File TC Receiver error!! : returnCode=" + returnValue);
		    t.printStackTrace();
		}
    	return rtnCode;
    }
}
