package com.zentalin.glue.msg.adapter;

import com.zentalin.glue.context.PosContext;

/**
 * 
 * 각 메시지 수신기로 부터 수신된 Context에서 PosMessage Object를 참조하여 실제 
 * 외부 Component 그룹에 전송하는 routine을 담고 있는 adapter interface
 */
public interface PosMessageAdapterIF {
	/**
	 * interface ID 확인해서 해당 인터페이스 방식으로 보낸다.
	 * @param ctx PosContext
	 */
	public void sendMessage( PosContext ctx );
	/**
	 * Sends the message file named in the context instead of a single TC.
	 */
	public void sendFileMessage( PosContext ctx );
}
