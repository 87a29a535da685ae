/*
 * Parses the context's current message with the layout's definition and replaces it with the
 * parsed result. The parsing type is read from the glue properties once, in the constructor. The
 * shared instance therefore uses the value present when the class was first initialised.
 */
package com.zentalin.glue.component;

import com.zentalin.glue.component.layout.PosMessageLayoutIF;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.msg.PosMessage;
import com.zentalin.glue.msg.PosMessageDefinition;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

/**
 *  response message parsing component
 *
 */
public class PosMessageParser extends PosComponentImpl {
	
	// singleton pattern
	private static PosMessageParser instance = new PosMessageParser();	
	private PosLog log;
	private String parsingType;

	static Class ownClass;

	public static PosMessageParser getInstance() {
		return PosMessageParser.instance;
	}

	/**
	 * The constructor is public, so new instances can exist beside the one from getInstance, and
	 * each reads the property again.
	 */
	public PosMessageParser() {
		Class clz = ownClass;
		if (ownClass == null) {
			try {
				ownClass = Class.forName("com.zentalin.glue.component.PosMessageParser");
				clz = ownClass;
			} catch (ClassNotFoundException cnfe) {
				throw new NoClassDefFoundError(cnfe.getMessage());
			}
		}
		this.log = PosLogFactory.getLogger(clz);
		
		parsingType = PosContext.getGlueProperty(MESSAGE_PARSING_TYPE);
		
		log.logInfo(new StringBuffer("msgParsingType = ").append(parsingType).toString());
	}
	
   /**
    * entry point override
    */
	public PosContext doProcess(PosContext ctx) throws PosMessageParserException {
		return parseMessage(ctx);
	}
	
   /**
    * response message parsing implementation 
    * 
    * @param ctx
    * @return Context
    * @throws PosMessageParserException
    */
	public PosContext parseMessage(PosContext ctx) throws PosMessageParserException {
		
		if(log.isDebugEnabled()) {
			log.logDebug("Message Parsing starts...");
		}
		
		try {
			// message layout component 에서 converting 한다.
			PosMessageLayoutIF layout = getLayout(ctx);
			
			layout.setMsgParsingType(parsingType);
			
			PosMessageDefinition msgDefinition = layout.getAttributes(ctx);
			
			// The input is the context's current message, and the result replaces it below.
			PosMessage rspMsg = layout.makeMessageParsing(msgDefinition, ctx.getMessage());
			
			if(log.isDebugEnabled()) {
				log.logDebug("Message Parsing is completed...");
			}
			
			// response message parsing inject  
			ctx.setMessage(rspMsg);
		} catch(PosMessageParserException mpe) {
			// The parser's own exception passes through unchanged. Anything else, such as a
			// non-String layout entry failing the cast in getLayout, is wrapped with its cause.
			throw mpe;
		} catch(Exception e) {
			throw new PosMessageParserException(new StringBuffer("Message Parsing Error!! - ").append(e.getMessage()).toString(), e);
		}
		
		// return processed controller
		return ctx;
	}
}
