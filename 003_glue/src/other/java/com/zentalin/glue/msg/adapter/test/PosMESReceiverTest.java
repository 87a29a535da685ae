/*
 * Drives the controller by hand with either one raw TC string or a message file, then logs every
 * attribute of the resulting messages. Both methods build a fresh PosContext, set the service name
 * from the first eight characters of the TC, pass the context to the controller and read the
 * messages back from the returned context. Any exception is logged and printed, not rethrown.
 */
package com.zentalin.glue.msg.adapter.test;

import com.zentalin.glue.biz.control.PosBizProvider;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.msg.PosMESMessageImpl;
import com.zentalin.glue.msg.PosMessage;
import com.zentalin.glue.msg.util.PosMessageUtil;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

import java.util.Iterator;
import java.util.Map;

public class PosMESReceiverTest {
   
    private PosLog log = PosLogFactory.getLogger(PosMESReceiverTest.class);

        
	public void receiveTCTest(String tc) {

		try {

			log.logInfo("MES Message TC:: " + tc);
            PosContext ctx = new PosContext();
            // substring(0,8) counts characters and throws StringIndexOutOfBoundsException for a TC
            // shorter than eight, which lands in the catch below.
            ctx.put("ServiceName", tc.substring(0,8)+"-service");
		    
            PosMessage msg = new PosMESMessageImpl();
            msg.setTC( tc );
            // Runs after setTC, so this character-based ID replaces the byte-based one that setTC
            // derived.
            msg.setTCID( tc.substring(0,8) );
            ctx.setMessage(msg);
            
            //call controller
            ctx = PosBizProvider.getController().doAction( ctx );
            
            Map mesMsgAttributes = ((PosMESMessageImpl) ctx.getMessage()).getAttributes();
            Iterator itr = mesMsgAttributes.keySet().iterator();
            while ( itr.hasNext() ) 
            {
                Object key = itr.next();
                log.logInfo( key + ":" + mesMsgAttributes.get(key) );
            }

            
		}
		catch (Exception e )
		{
		    log.logError("MES TC Receiver Test Error!! : "+ e.getMessage());
		    e.printStackTrace();
		}
	}
    
	public void receiveFileTCTest(String fileName) {

		try {

			log.logInfo("Received file : " + fileName);
			PosContext ctx = new PosContext();
			ctx.setMessagesFileName(fileName);
		    
			// 파일 읽어서 메시지로 변환
			ctx = PosMessageUtil.readFile(ctx);
            PosMessage[] msgs = ctx.getMessages();
		    // Throws if the file yielded no messages; only the first message names the service for
		    // the whole batch.
		    ctx.put("ServiceName", msgs[0].getTC().substring(0,8)+"-service");
            
            //call controller
			msgs = PosBizProvider.getController().doAction( ctx ).getMessages();
            
			for( int i=0; i<msgs.length; i++ ) {
				log.logInfo("msg : " + i);
				Map mesMsgAttributes = msgs[i].getAttributes();
				Iterator itr = mesMsgAttributes.keySet().iterator();
				while ( itr.hasNext() ) {
					Object key = itr.next();
					log.logInfo( key + ":" + mesMsgAttributes.get(key) );
				}
			}
            
		}
		catch (Exception e )
		{
		    log.logError("HMI MES File TC Receiver error!! : "+e.getMessage() );
		    e.printStackTrace();
		}
	}
	
	
}
