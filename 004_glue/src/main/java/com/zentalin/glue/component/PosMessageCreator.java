package com.zentalin.glue.component;

import com.zentalin.glue.component.layout.PosMessageLayoutIF;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.msg.PosMessage;
import com.zentalin.glue.msg.PosMessageDefinition;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

/**
 *  message create component
 *
 */
public class PosMessageCreator extends PosComponentImpl { 
	
	// singleton pattern
	private static PosMessageCreator instance = new PosMessageCreator();
	
	private PosLog log;

	static Class ownClass;

	public PosMessageCreator() {
		Class clz = ownClass;
		if (ownClass == null) {
			try {
				ownClass = Class.forName("com.zentalin.glue.component.PosMessageCreator");
				clz = ownClass;
			} catch (ClassNotFoundException cnfe) {
				throw new NoClassDefFoundError(cnfe.getMessage());
			}
		}
		this.log = PosLogFactory.getLogger(clz);
	}

	public static PosMessageCreator getInstance() {
		return PosMessageCreator.instance;
	}
	
   /**
    * entry point override
    */
	public PosContext doProcess(PosContext ctx) throws PosMessageCreatorException {
		return createMessage(ctx);
	}

   /**
    * message create component
    */
	public PosContext createMessage(PosContext ctx) throws PosMessageCreatorException {
		
		if(log.isDebugEnabled()) {
			log.logDebug("createMessage method is called.");
		}
		
		PosMessage reqMsg = null;	// 전문 오브젝트 
		String msgMake = EMPTY_STRING; 		// 전문 String
		
		// Process Object Key 가 설정되어 있으면 조회한다.
		if(ctx.get("msgObjKey") != null) {
			// msgObjKey names the context entry that holds the request message, and that message
			// also becomes the context's current message.
			reqMsg = (PosMessage)ctx.get((String)ctx.get("msgObjKey"));
			ctx.setMessage(reqMsg);
		} else {
			reqMsg = ctx.getMessage(); // context상에 존재하는 message Object 셋
		}
		
		// message layout component 에서 converting 한다. 
		PosMessageLayoutIF layout = getLayout(ctx);
		
		// message parse process mode (MSG_TYPE_STRING/MSG_TYPE_BYTE)
		String msgParsingType = PosContext.getGlueProperty(MESSAGE_PARSING_TYPE);
		
		// The parsing type is read on every call, unlike PosMessageParser, which reads it once at
		// construction.
		layout.setMsgParsingType(msgParsingType);
		
		PosMessageDefinition msgDefinition = layout.getAttributes(ctx);

		
		msgMake = layout.makeMessageString(msgDefinition, reqMsg);
		
		if(log.isDebugEnabled()) {
			log.logDebug(new StringBuffer("Generated Transaction Code [").append(msgMake).append("]").toString());
		}
		
		// The built string is kept on the message as its TC.
		reqMsg.setTC(msgMake);
		
		// message Object 셋 context 저장 
		if( ctx.get("msgObjKey") != null ) { // Process Object Key 가 설정되어 있으면 조회한다.
			// Stored back under the same key it was read from.
			ctx.put((String)ctx.get("msgObjKey"), reqMsg);
		} else {
			ctx.setMessage(reqMsg);	// message object context set
		}
		
		return ctx;
	} 
}  //end class
