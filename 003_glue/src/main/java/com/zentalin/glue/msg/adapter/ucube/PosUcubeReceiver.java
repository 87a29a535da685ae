package com.zentalin.glue.msg.adapter.ucube;

import com.zentalin.eai.adapter.EAIHandler;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

public class PosUcubeReceiver {
	
	private PosLog logger = PosLogFactory.getLogger(PosUcubeReceiver.class);
	
	/**
	 * Sets up one handler for TCs and one for message files, and registers each listener before
	 * its handler's initialize call.
	 */
	public void initialize(){
		
		try{
			int return_code=1;
			
			EAIHandler tcHandler = new EAIHandler();
			EAIHandler fileHandler = new EAIHandler();
		
			tcHandler.registerDataListener(new PosUCubeTCUAPListener());
			fileHandler.registerDataListener(new PosUCubeFileUAPListener());
		
			tcHandler.initialize(PosContext.getGlueProperty("receiveMsgFile.name"));
			fileHandler.initialize(PosContext.getGlueProperty("receiveFileMsgFile.name"));
			
			// This is logged whatever initialize returns. Only exceptions reach the error branch.
			logger.logInfo("Adapter initialized successfully....");
		}catch(Exception e){
			logger.logInfo("U-cube receiver is error!!");
			e.printStackTrace();
		}
	}
}
