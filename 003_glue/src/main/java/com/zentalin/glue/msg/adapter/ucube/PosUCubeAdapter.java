/*
 * Forwards outgoing messages to the shared PosUCubeSender. Each call fetches that instance through
 * getInstance and hands it the context unchanged, so the sender's lazily created handlers are
 * reused across calls. Any PosMessageSenderException the sender throws reaches the caller.
 */
package com.zentalin.glue.msg.adapter.ucube;

import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.msg.adapter.PosMessageAdapterIF;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

public class PosUCubeAdapter implements PosMessageAdapterIF {
	
	private PosLog logger = PosLogFactory.getLogger(PosUCubeAdapter.class);
	
	/**
	 * TC 메시지 전송을 PosUCubeSender에 요청한다.
	 * 
	 * @param businessContext 
	 */
	public void sendMessage(PosContext businessContext) {
		
		if (logger.isDebugEnabled()) logger.logDebug("PosUCubeAdapter sendMessage method is called.");
		
		PosUCubeSender sender = PosUCubeSender.getInstance();
		sender.sendMessage(businessContext);
	}
	
	
	/**
	 * 메시지 파일 전송을 PosUCubeSender에 요청한다.
	 * 
	 * @param businessContext
	 */
	public void sendFileMessage(PosContext businessContext) {
		
		if (logger.isDebugEnabled()) logger.logDebug("PosUCubeAdapter sendFileMessage method is called.");
		
		PosUCubeSender sender = PosUCubeSender.getInstance();
		sender.sendFileMessage(businessContext);
	}
}
