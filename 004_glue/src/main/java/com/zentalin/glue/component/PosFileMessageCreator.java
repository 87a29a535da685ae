package com.zentalin.glue.component;

import com.zentalin.glue.component.layout.PosMessageLayoutIF;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.msg.PosMessage;
import com.zentalin.glue.msg.PosMessageDefinition;
import com.zentalin.glue.msg.util.PosMessageUtil;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

/**
 *  file message create component
 *
 */
public class PosFileMessageCreator extends PosComponentImpl { 
	
	// singleton pattern
	private static PosFileMessageCreator instance = new PosFileMessageCreator();
	
	private PosLog log;

	/**
	 * Caches the class used for the logger; the first instance built, the static singleton, fills
	 * it during class initialization.
	 */
	static Class ownClass;

	// default constructor
	public PosFileMessageCreator() {
		// Logging
		Class clz = ownClass;
		// Later instances reuse the cached class instead of looking it up again.
		if (ownClass == null) {
			try {
				ownClass = Class.forName("com.zentalin.glue.component.PosFileMessageCreator");
				clz = ownClass;
			} catch (ClassNotFoundException cnfe) {
				throw new NoClassDefFoundError(cnfe.getMessage());
			}
		}
		this.log = PosLogFactory.getLogger(clz);
	}

	public static PosFileMessageCreator getInstance() {
		return PosFileMessageCreator.instance;
	}
	
   /**
    * entry point override
    */
	public PosContext doProcess(PosContext ctx) throws PosMessageCreatorException {
		return createFileMessage(ctx);
	}

   /**
    * file message create implementation
    */
	public PosContext createFileMessage(PosContext ctx) throws PosMessageCreatorException {
		
		if(log.isDebugEnabled()) {
			log.logDebug("createFileMessage method is called.");
		}
		PosMessage[] fileMsgs = null; 						// 전문 오브젝트 
		String msgMake = ""; 								// 전문 String
		
		// Process Object Key 가 설정되어 있으면 조회한다.
		if (ctx.get("msgObjKey") != null) {
			// msgObjKey names another context entry that holds the message array, and that array
			// also becomes the context's message set.
			fileMsgs = (PosMessage[]) ctx.get((String) ctx.get("msgObjKey"));
			ctx.setMessages(fileMsgs);
		} else {
			fileMsgs = ctx.getMessages(); // context상에 존재하는 message Object셋	
		}
		
		// message layout component 에서 converting 한다. 
		PosMessageLayoutIF layout = getLayout(ctx);
		
		// the layout is the one of the first file message (as in PosFileMessageParser)
		PosMessageDefinition msgDefinition = layout.getAttributes(fileMsgs[0].getTCID());
		
		// message parse process mode (MSG_TYPE_STRING/MSG_TYPE_BYTE)
		String msgParsingType = PosContext.getGlueProperty(MESSAGE_PARSING_TYPE);
		
		if(log.isDebugEnabled()) {
			log.logDebug(new StringBuffer("msgParsingType = ").append(msgParsingType).toString());
		}
		
		// Set before makeMessageString so every message is built in the configured mode.
		layout.setMsgParsingType(msgParsingType);
		
		// An empty array builds no strings but still reaches createFile.
		for (int i = 0; i < fileMsgs.length; i++) {
			msgMake = PosConstants.EMPTY_STRING;
					
			msgMake = layout.makeMessageString(msgDefinition, fileMsgs[i]);
			
			if(log.isDebugEnabled())
				log.logDebug("create Message - " + msgMake);
			
			// The built string is kept on each message as its TC.
			fileMsgs[i].setTC(msgMake);
		}
		
		// message Object 셋 context 저장 
		// Process Object Key 가 설정되어 있으면 조회한다.
		if (ctx.get("msgObjKey") != null) {
			// Stored back under the same key it was read from, so createFile gets the filled
			// messages.
			ctx.put((String) ctx.get("msgObjKey"), fileMsgs);
		} else {
			// message object set to controller
			ctx.setMessages(fileMsgs);
		}

		// return processed controller
		return (PosMessageUtil.createFile(ctx));
		
	} 

}  //end class
