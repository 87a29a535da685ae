/*
 * Reads a file of messages into the context and parses every message with a single layout
 * definition. parseFileMessage loads the messages through PosMessageUtil.readFile and stamps the
 * first message's ID from its own text. It then makes that message the context's current one, asks
 * the layout for the definition, applies it to each message and stores the array back. doProcess
 * logs any failure before passing it on.
 */
package com.zentalin.glue.component;

import com.zentalin.glue.component.layout.PosMessageLayoutIF;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.msg.PosMessage;
import com.zentalin.glue.msg.PosMessageDefinition;
import com.zentalin.glue.msg.util.PosMessageUtil;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

/**
 *  file message parsing component
 *
 */
public class PosFileMessageParser extends PosComponentImpl { 
	
	// singleton pattern
	private static PosFileMessageParser instance = new PosFileMessageParser();
	
	private PosLog log;

	static Class ownClass;

	public PosFileMessageParser() {
		Class clz = ownClass;
		// The class is resolved once and shared by later instances; a lookup failure becomes a
		// NoClassDefFoundError.
		if (ownClass == null) {
			try {
				ownClass = Class.forName("com.zentalin.glue.component.PosFileMessageParser");
				clz = ownClass;
			} catch (ClassNotFoundException cnfe) {
				throw new NoClassDefFoundError(cnfe.getMessage());
			}
		}
		this.log = PosLogFactory.getLogger(clz);
	}

	public static PosFileMessageParser getInstance() {
		return PosFileMessageParser.instance;
	}
	
	// entry point 
   /**
    * entry point override
    */	
	public PosContext doProcess(PosContext ctx) {
		// Any failure is logged and reaches the caller.
		try {
			return parseFileMessage(ctx);
			
		} catch(Exception e) {
			log.logError(new StringBuffer("Parse File Message Exception - ").append(e.getMessage()).toString());
			throw e;
		}
	}

   /**
    * file message parsing implementation 
    */
	public PosContext parseFileMessage(PosContext ctx) throws PosMessageParserException {
		
		if(log.isDebugEnabled()) {
			log.logDebug("parseFileMessage method is called.");
		}		
    	try {
			if(log.isDebugEnabled()) {
				log.logDebug("XML parseFileMessage method is called.");
			}
        	
        	// read message to context 
        	ctx = PosMessageUtil.readFile(ctx);
        	
			PosMessage[] fileMsgs = ctx.getMessages();

			// message layout component 에서 converting 한다.
			PosMessageLayoutIF layout = getLayout(ctx);

			// 처리 전문 Header 부 회전 
			fileMsgs[0].setTCID(PosMessageUtil.substringByte(fileMsgs[0].getTC(),0,8));
			// The ID above comes from substringByte offsets 0 to 8 of the first message's text,
			// and this message is made current before getAttributes(ctx) runs.
			ctx.setMessage(fileMsgs[0]);

			// message parse process mode (MSG_TYPE_STRING/MSG_TYPE_BYTE)
			String msgParsingType = PosContext.getGlueProperty(MESSAGE_PARSING_TYPE);
			layout.setMsgParsingType(msgParsingType);
			
			// One definition, chosen through the first message, is reused for every message in the
			// file.
			PosMessageDefinition msgDefinition = layout.getAttributes(ctx);

			// set file message parsing
			for (int i = 0; i < fileMsgs.length; i++) {
				fileMsgs[i] = layout.makeMessageParsing(msgDefinition, fileMsgs[i]);
			}
 
			if(log.isDebugEnabled()) {
				log.logDebug("XML File Message parsing is ok.");
			}
			
			ctx.setMessages(fileMsgs);
        	
			// return processed controller
			return ctx;
		
		} catch (PosMessageParserException mpe) {
			throw mpe;
		} catch (Exception e) {
			// Anything else is wrapped with its cause, including an empty message array failing at
			// fileMsgs[0]; the parser's own exception passes through unchanged.
			throw new PosMessageParserException(
				new StringBuffer("File Message Parsing Error!! - ").append(e.getMessage()).toString(), e);
		}
	}
}  //end of class
