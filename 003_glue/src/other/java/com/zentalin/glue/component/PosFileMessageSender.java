package com.zentalin.glue.component;

import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.msg.adapter.PosMessageAdapterIF;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

/**
 * Posdata Glue File Message Sender
 * 
 */
public class PosFileMessageSender extends PosComponentImpl {
	
	/**
	 * Built once when the class loads. The adapter is looked up once from bean "msgAdapter" and
	 * shared by all calls.
	 */
	private static PosFileMessageSender instance = new PosFileMessageSender();
	
	// 메시지 Adapter
	protected PosMessageAdapterIF adapter;
	
	private PosLog log;
	
	public static PosFileMessageSender getInstance() {
		return instance;
	}
	
	public PosFileMessageSender() {
		// Posdata Message Adapter 설정
		adapter = (PosMessageAdapterIF)bean.getBeanObject("msgAdapter");
		log = PosLogFactory.getLogger(PosFileMessageSender.class);
	}
	

	/**
	 * Adapter failures are logged and reach the caller.
	 */
	public PosContext doProcess(PosContext ctx) {
		try {
			return sendFileMessage(ctx);
		} catch (Exception e) {
			log.logError( "Send File Message Exception - "+e.getMessage() );
			throw e;
		}
	}
	
	/**
	 * 전문 화일 전송 로직 (전문 화일 전송을 수행하는 Adapter로 전송 및 수신 처리를 위임)
	 * @param ctx Context
	 * @return 전송 후 Context
	 */
	public PosContext sendFileMessage(PosContext ctx) throws PosMessageSenderException {
		// Sending and receiving are left to the adapter. The same context object is returned.
		if(log.isDebugEnabled()) log.logDebug("sendFileMessage method is called.");
		
		adapter.sendFileMessage(ctx);
		
		return ctx;
	}
}
