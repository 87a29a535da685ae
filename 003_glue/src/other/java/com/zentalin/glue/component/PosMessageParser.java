/*
 * Parses the context's current message into fields. It takes the layout bean named in the context,
 * sets the parsing type that the constructor read once, gets the message definition, and replaces
 * the current message with the parsed result. Parser exceptions pass through as they are; any
 * other exception is wrapped in a PosMessageParserException with the original as its cause.
 */
package com.zentalin.glue.component;

import com.zentalin.glue.component.layout.PosMessageLayoutIF;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.msg.PosMESMessageImpl;
import com.zentalin.glue.msg.PosMessage;
import com.zentalin.glue.msg.PosMessageDefinition;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

/**
 * Posdata Glue Message Parser
 * 
 */
public class PosMessageParser extends PosComponentImpl {
	/**
	 * Read once in the constructor, so a property change after the singleton is built is not seen.
	 */
	private String parsingType;
	
	private static PosMessageParser instance = new PosMessageParser();
	
	private PosLog log;
	
	public static PosMessageParser getInstance() {
		return instance;
	}
	
	public PosMessageParser() {
		log = PosLogFactory.getLogger(PosMessageParser.class);
		// Runs during class initialization through the eager singleton, so glue properties must be
		// readable before this class is first used.
		parsingType = PosContext.getGlueProperty(MESSAGE_PARSING_TYPE);
		log.logInfo( "msgParsingType = " + parsingType );		
	}
	
	/** 
	 * Posdata Message Processing 로직
	 */
	public PosContext doProcess(PosContext ctx) throws PosMessageParserException {
		return parseMessage(ctx);
	}
	
	/**
	 * 전문 Parsing
	 * @param ctx Context
	 * @return 전문 Parsing 후 Context
	 */
	public PosContext parseMessage(PosContext ctx) throws PosMessageParserException {
		if(log.isDebugEnabled()) log.logDebug("Message Parsing starts...");
		
		try {
			// 레이아웃 Impl. 생성
			PosMessageLayoutIF layout = getMessageLayoutImpl(ctx);
			layout.setMsgParsingType(parsingType);
			PosMessageDefinition msgDef = layout.getAttributes(ctx);
			
			// 메시지 Parsing
			PosMessage messages = layout.makeMessageParsing(msgDef, (PosMESMessageImpl)ctx.getMessage());
			
			if(log.isDebugEnabled()) log.logDebug("Message Parsing is completed...");
			
			// The parsed message replaces the raw one in the context.
			ctx.setMessage(messages);
			
			return ctx;
		} catch (PosMessageParserException pe) {
			throw pe;
		} catch (Exception e) {
			// Also covers a current message that is not a PosMESMessageImpl, since that cast
			// throws ClassCastException inside the try.
			throw new PosMessageParserException("Message Parsing Error!! - "+e.getMessage(), e);
		}
	}

}
