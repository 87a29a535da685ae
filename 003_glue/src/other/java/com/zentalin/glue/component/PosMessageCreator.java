/*
 * Builds the string form of one message. The message comes either from the context entry named by
 * the "msgObjKey" value or from the context's current message. A layout bean formats it with the
 * definition from layout.getAttributes, the string is stored with setTC, and the message goes back
 * where it was read from. The same context object is returned.
 */
package com.zentalin.glue.component;

import com.zentalin.glue.component.layout.PosMessageLayoutIF;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.msg.PosMESMessageImpl;
import com.zentalin.glue.msg.PosMessage;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

/**
 * Posdata Glue Message Creator
 * - 정의한 전문 속성을 가지고 전문을 문자열 형태로 만듬.
 * 
 */
public class PosMessageCreator extends PosComponentImpl {
	
	private static PosMessageCreator instance = new PosMessageCreator();
	
	private PosLog log;
	
	public static PosMessageCreator getInstance() {
		return instance;
	}
	
	public PosMessageCreator() {
		log = PosLogFactory.getLogger(PosMessageCreator.class);
	}
	
	/** 
	 * Posdata Message Processing 로직
	 */
	public PosContext doProcess(PosContext ctx) throws PosMessageCreatorException {
		return createMessage(ctx);
	}
	
	/**
	 * 전문 생성
	 * @param ctx
	 * @return
	 * @throws PosMessageCreatorException
	 */
	public PosContext createMessage(PosContext ctx) throws PosMessageCreatorException {
		if(log.isDebugEnabled()) log.logDebug("createMessage method is called.");
				
		PosMessage message = null;
		
		// With msgObjKey set, the keyed message also becomes the context's current message before
		// the layout reads the context.
		if (ctx.get("msgObjKey") != null) {
			message = (PosMessage)ctx.get((String)ctx.get("msgObjKey"));
			ctx.setMessage(message);
		} else {
			// The current message must be a PosMESMessageImpl, or this cast throws.
			message = (PosMESMessageImpl)ctx.getMessage();
		}
		
		// 레이아웃 Impl. 생성
		PosMessageLayoutIF layout = getMessageLayoutImpl(ctx);
		
		// Reads the parsing type on every call, so a changed property takes effect on the next
		// message.
		layout.setMsgParsingType(PosContext.getGlueProperty(MESSAGE_PARSING_TYPE));
		
		String tc = layout.makeMessageString(layout.getAttributes(ctx), message);
		
		if(log.isDebugEnabled()) log.logDebug("Generated Transaction Code [" + tc + "]");
		
		message.setTC(tc);
		
		// Writes back to the same place the message was read from, so callers find the TC where
		// they put the message.
		if (ctx.get("msgObjKey") != null) {
			ctx.put((String)ctx.get("msgObjKey"), message);
		} else {
			ctx.setMessage(message);
		}
				
		return ctx;
	}
}
