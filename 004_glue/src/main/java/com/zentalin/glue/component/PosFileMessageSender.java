/*
 * Sends a file message through the adapter bean "msgAdapter" and returns the same context.
 * doProcess logs the message of any failure before rethrowing it.
 */
package com.zentalin.glue.component;

import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.msg.adapter.PosMessageAdapterIF;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

/**
 *  file message sending component
 *
 */
public class PosFileMessageSender extends PosComponentImpl { 
	
	// singleton pattern
	private static PosFileMessageSender instance = new PosFileMessageSender();
	
	/** Message Adapter */
	protected PosMessageAdapterIF messageAdapter = (PosMessageAdapterIF)beanFactory.getBeanObject("msgAdapter");
	private PosLog log;

	static Class ownClass;

	/**
	 * Field initialisers, including the adapter lookup, run after the superclass constructor has
	 * set beanFactory and before this body.
	 */
	public PosFileMessageSender() {
		Class clz = ownClass;
		if (ownClass == null) {
			try {
				ownClass = Class.forName("com.zentalin.glue.component.PosFileMessageSender");
				clz = ownClass;
			} catch (ClassNotFoundException cnfe) {
				throw new NoClassDefFoundError(cnfe.getMessage());
			}
		}
		this.log = PosLogFactory.getLogger(clz);
	}

	/**
	 * Returns the instance built when the class is first initialised.
	 */
	public static PosFileMessageSender getInstance() {
		return PosFileMessageSender.instance;
	}
	
	// entry point 
   /**
    * entry point override
    */	
	public PosContext doProcess(PosContext ctx) {
		// Adapter failures are logged and reach the caller.
		try {
			return sendFileMessage(ctx);
			
		} catch(Exception e) {
			// Only the exception's message is logged, not its stack trace.
			log.logError(new StringBuffer("Send File Message Exception - ").append(e.getMessage()).toString());
			throw e;
		}
	}

   /**
    * file message send implementation 
    */
	public PosContext sendFileMessage(PosContext ctx) throws PosMessageSenderException {
		
		if(log.isDebugEnabled()) {
			log.logDebug("sendFileMessage method is called.");
		}
		
		// Any result of the adapter call is not read; the context passed in is returned.
		messageAdapter.sendFileMessage(ctx);
		
		return ctx;
	}
}  //end of class
