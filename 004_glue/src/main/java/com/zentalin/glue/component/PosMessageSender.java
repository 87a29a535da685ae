/*
 * Hands the context to the sendMessage method of the "msgAdapter" bean and returns the same
 * context object, so the next step sees any changes the adapter made to it.
 */
package com.zentalin.glue.component;

import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.msg.adapter.PosMessageAdapterIF;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

/**
 *  message sending component
 *
 */
public class PosMessageSender extends PosComponentImpl {
	
	// singleton pattern
	private static PosMessageSender instance = new PosMessageSender();
	
	/** Message Adapter */
	protected PosMessageAdapterIF messageAdapter = (PosMessageAdapterIF)beanFactory.getBeanObject("msgAdapter");
	private PosLog log;

	static Class ownClass;

	/**
	 * Runs after the adapter field is initialised, and that lookup needs beanFactory from the
	 * superclass constructor.
	 */
	public PosMessageSender() {
		Class clz = ownClass;
		if (ownClass == null) {
			try {
				ownClass = Class.forName("com.zentalin.glue.component.PosMessageSender");
				clz = ownClass;
			} catch (ClassNotFoundException cnfe) {
				throw new NoClassDefFoundError(cnfe.getMessage());
			}
		}
		this.log = PosLogFactory.getLogger(clz);
	}

	/**
	 * Returns the instance built at class initialisation.
	 */
	public static PosMessageSender getInstance() {
		return PosMessageSender.instance;
	}
	
	// entry point
	public PosContext doProcess(PosContext ctx) {
		// Adapter failures reach the caller.
		return sendMessage(ctx);
	}
	
   /**
    * message send implementation
    */
	public PosContext sendMessage(PosContext ctx) {
		
		if(log.isDebugEnabled()) {
			log.logDebug("sendMessage method is called.");
		}
		
		// No exception is caught here, so an adapter failure propagates directly without being
		// logged by this class.
		messageAdapter.sendMessage(ctx);

		return ctx;
	}
}  //end class
