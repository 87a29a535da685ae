package com.zentalin.glue.component;

import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.msg.adapter.PosMessageAdapterIF;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

/**
 * Posdata Glue Message Sender
 * 
 */
public class PosMessageSender extends PosComponentImpl {
	
	/**
	 * Built once when the class loads. The adapter comes from bean "msgAdapter" at construction
	 * and is shared by all calls.
	 */
	private static PosMessageSender instance = new PosMessageSender();
	
	// 메시지 Adapter
	protected PosMessageAdapterIF adapter;
	
	private PosLog log;
	
	public static PosMessageSender getInstance() {
		return instance;
	}
	
	public PosMessageSender() {
		// Posdata Message Adapter 설정
		adapter = (PosMessageAdapterIF)bean.getBeanObject("msgAdapter");
		log = PosLogFactory.getLogger(PosMessageSender.class);
	}
	

	public PosContext doProcess(PosContext ctx) {
		return sendMessage(ctx);
	}
	
	/**
	 * 전문 전송 로직 (전문 전송을 수행하는 Adapter로 전송 및 수신 처리를 위임)
	 * @param ctx Context
	 * @return 전송 후 Context
	 */
	public PosContext sendMessage(PosContext ctx) {
		if(log.isDebugEnabled()) log.logDebug("sendMessage method is called.");
		
		// Unlike the file sender, adapter exceptions propagate to the caller.
		adapter.sendMessage(ctx);
		
		return ctx;
	}
}
