package com.zentalin.glue.component;

import com.zentalin.glue.component.layout.PosMessageLayoutIF;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.msg.PosMessage;
import com.zentalin.glue.msg.PosMessageDefinition;
import com.zentalin.glue.msg.util.PosMessageUtil;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

/**
 * Posdata Glue Message Creator
 * - 정의한 전문 속성을 가지고 전문을 문자열 형태로 만듬.
 * 
 */
public class PosFileMessageCreator extends PosComponentImpl {
	
	/**
	 * Built once when the class loads. The factory hands out this instance.
	 */
	private static PosFileMessageCreator instance = new PosFileMessageCreator();
	
	private PosLog log;
	
	public static PosFileMessageCreator getInstance() {
		return instance;
	}
	
	public PosFileMessageCreator() {
		log = PosLogFactory.getLogger(PosFileMessageCreator.class);
	}
	
	/** 
	 * Posdata Message Processing 로직
	 */
	public PosContext doProcess(PosContext ctx) throws PosMessageCreatorException {
		return createFileMessage(ctx);
	}
	
	/**
	 * 전문 화일 생성
	 * @param ctx
	 * @return
	 * @throws PosMessageCreatorException
	 */
	public PosContext createFileMessage(PosContext ctx) throws PosMessageCreatorException {
		if(log.isDebugEnabled()) log.logDebug("createFileMessage method is called.");
		
		// Context 내에서 Message Object List를 꺼냄. (메시지 화일 전문 구조에서 Message Object는 array 구조이다.)
		PosMessage[] messages = null;
		
		// When "msgObjKey" is set, its value names another context entry holding the PosMessage
		// array. That array also becomes the context's messages before the layout and file steps
		// read the context.
		if (ctx.get("msgObjKey") != null) {
			messages = (PosMessage[])ctx.get((String)ctx.get("msgObjKey"));
			ctx.setMessages(messages);
		} else {
			messages = ctx.getMessages();
		}
		
		// 레이아웃 Impl. 생성
		PosMessageLayoutIF layout = getMessageLayoutImpl(ctx);		
		// One definition is built from the context and reused for every message in the array.
		PosMessageDefinition msgDef = layout.getAttributes(ctx);
		
		String msgParsingType = PosContext.getGlueProperty(MESSAGE_PARSING_TYPE);
		
		if(log.isDebugEnabled()) log.logDebug("msgParsingType = " + msgParsingType);
		
		layout.setMsgParsingType(msgParsingType);
		
		// An empty array generates no strings but still reaches createFile.
		for(int i=0; i<messages.length; i++) {
			String message = "";
			
			message = layout.makeMessageString(msgDef, messages[i]);
			
			if(log.isDebugEnabled()) log.logDebug("create Message - " + message);
			
			// Each message's TC is replaced by its generated string.
			messages[i].setTC(message);
			
		}
		
		// The array is written back where it was read from, before the file is created from the
		// context.
		if (ctx.get("msgObjKey") != null) {
			ctx.put((String)ctx.get("msgObjKey"), messages);
		} else {
			ctx.setMessages(messages);
		}
		
		// 전문 화일 생성
		return PosMessageUtil.createFile(ctx);
	}


}
