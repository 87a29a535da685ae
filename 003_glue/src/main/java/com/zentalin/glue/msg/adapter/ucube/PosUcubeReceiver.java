/*
 * Sets up the receiving side with one EAIHandler for TC strings and one for message files. Each
 * handler gets its listener registered before initialize, reading the files named by the
 * receiveMsgFile.name and receiveFileMsgFile.name glue properties.
 */
package com.zentalin.glue.msg.adapter.ucube;

import com.zentalin.eai.adapter.EAIHandler;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

public class PosUcubeReceiver {
	
	private PosLog logger = PosLogFactory.getLogger(PosUcubeReceiver.class);
	
	public void initialize(){
		
		try{
			int return_code=1;
			
			EAIHandler tcHandler = new EAIHandler();
			EAIHandler fileHandler = new EAIHandler();
		
			tcHandler.registerDataListener(new PosUCubeTCUAPListener());
			fileHandler.registerDataListener(new PosUCubeFileUAPListener());
		
			return_code = tcHandler.initialize(PosContext.getGlueProperty("receiveMsgFile.name"));
			// A failed TC initialize returns here, so the file handler is never initialized;
			// failures are only logged, never thrown to the caller.
			if(return_code < 0){
				logger.logInfo("U-cube receiver is error!! TC handler initialize returned " + return_code);
				return;
			}
			return_code = fileHandler.initialize(PosContext.getGlueProperty("receiveFileMsgFile.name"));
			if(return_code < 0){
				logger.logInfo("U-cube receiver is error!! File handler initialize returned " + return_code);
				return;
			}
			
			// This is logged only when both initialize calls succeed.
			logger.logInfo("Adapter initialized successfully....");
		}catch(Exception e){
			logger.logInfo("U-cube receiver is error!!");
			e.printStackTrace();
		}
	}
}
