/*
 * Runs the business controller on MES messages for testing, either from one TC string or from a
 * messages file, and logs every attribute of the messages that come back. Both paths build a
 * PosContext, set ServiceName to the first eight TC characters plus "-service", get the controller
 * from PosBizProvider and keep the context that doAction returns. Errors are logged and printed,
 * never rethrown.
 */
package com.zentalin.glue.msg.adapter.test;

import com.zentalin.glue.biz.control.PosBizControlIF;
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
	private PosLog logger = PosLogFactory.getLogger(PosMESReceiverTest.class);


	public void receiveTCTest(String tc) 
	{
		try {
			logger.logInfo("MES Message TC:: " + tc);

			PosContext ctx = new PosContext();			
			// A TC shorter than eight characters makes substring throw, which the catch below
			// logs; a TC starting RECEIVERPA gives RECEIVER-service.
			String serviceName =  tc.substring(0, 8) + "-service";
			ctx.put("ServiceName", serviceName);

			PosMessage message  = new PosMESMessageImpl();
			message.setTC(tc);
			message.setTCID(tc.substring(0, 8));
			ctx.setMessage(message);
			
			PosBizControlIF controller = PosBizProvider.getController();
			// Results are read from the returned context, not from the one passed in.
			ctx = controller.doAction(ctx);	
			
			message = (PosMESMessageImpl)ctx.getMessage();
			Map map2 = message.getAttributes();
	
			Iterator iter = map2.keySet().iterator();
			while(iter.hasNext()) {
				Object key = iter.next();
				logger.logInfo(key + ":" + map2.get(key));				
			}			
 
		} catch(Exception e) {			
			logger.logError("MES TC Receiver Test Error!! : " + e.getMessage());
			e.printStackTrace();
			
		}
	} // End of receiveTCTest(String)
	
	public void receiveFileTCTest(String fileName) 
	{
		try {
			logger.logInfo("Received file : " + fileName);
		
			PosContext ctx = new PosContext();	
			ctx.setMessagesFileName(fileName);
			
			ctx = PosMessageUtil.readFile(ctx);
			
			PosMessage[] messages = ctx.getMessages();
			// Only the first message picks the service; an empty array throws here and is logged.
			String serviceName =  messages[0].getTC().substring(0, 8) + "-service";
			ctx.put("ServiceName", serviceName);
			
			PosBizControlIF controller = PosBizProvider.getController();
			ctx = controller.doAction(ctx);			
			
			messages = ctx.getMessages();
			for(int i = 0 ; i < messages.length ; i++) {
				logger.logInfo("msg : " + i);
				Map map2 = messages[i].getAttributes();
				
				Iterator iter = map2.keySet().iterator();
				while(iter.hasNext()) {
					Object key = iter.next();
					logger.logInfo(key + ":" + map2.get(key));				
				}
			}

		} catch(Exception e) {			
			logger.logError("HMI MES File TC Receiver error!! : " + e.getMessage());
			e.printStackTrace();
		}
	
		
	} // End of receiveFileTCTest(String)

} // End of class
