package com.zentalin.glue.msg.adapter.tifosi.mes;

import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.msg.adapter.PosMessageAdapterIF;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

 /**
  * @화일 이름: PosMESAdapter.java<br>
  * @설명: 메시지를 수신해서 실제 PosMESSender에서 전송하는 인터페이스 <br>
  *
  */
 public class PosMESAdapter implements PosMessageAdapterIF{
 	
	private PosLog log = PosLogFactory.getLogger(PosMESAdapter.class);
 	/**
 	 * 생성자..
 	 */
 	public PosMESAdapter() {
 		super();
 	}
 	
 	/**
 	 * MES로 PosMESMessageImpl 메시지를 보낸다.
 	 */
 	public void sendMessage( PosContext context ) {
 		// Both methods delegate to the shared sender. PosMessageSenderException from sendMessage
 		// reaches the caller unchecked.
 		if( log.isDebugEnabled() ) {
 			log.logDebug("PosMESAdapter sendMessage method is called.");
 		}
 		// 메시지 전송
 		PosMESSender.getInstance().sendMessage( context );
 	}
	
	/**
	 * MES로 파일메시지를  보낸다.
	 */
	public void sendFileMessage( PosContext context ) {
		// File send failures are only logged by the sender and never reach this caller.
		if( log.isDebugEnabled() ) {
			log.logDebug("PosMESAdapter sendFileMessage method is called.");
		}
		// 메시지 전송
		PosMESSender.getInstance().sendFileMessage( context );
	}
}
