/*
 * Base for the message components: the constructor takes the bean factory from PosContext,
 * processComponent forwards to doProcess, which returns the context unchanged unless a subclass
 * overrides it, and getLayout resolves the layout bean.
 */
package com.zentalin.glue.component;

import com.zentalin.glue.bean.PosBeanFactory;
import com.zentalin.glue.component.layout.PosMessageLayoutIF;
import com.zentalin.glue.context.PosContext;

/**
 *  commons message component abstract class
 *
 */
public abstract class PosComponentImpl implements PosComponentIF, PosConstants { 
	
	protected PosBeanFactory beanFactory;

	public PosComponentImpl() {
		this.beanFactory = PosContext.getBeanFactory();
	}
	
	// entry point
	public PosContext processComponent(PosContext ctx) {
		return doProcess(ctx);
	}
	
	public PosContext doProcess(PosContext ctx) {
		return ctx;
	}
	
	protected PosMessageLayoutIF getLayout(PosContext ctx) {
		String lname = (String)ctx.get(MSG_LAYOUT);
		
		// An absent entry resolves the same bean id as an explicit "layout".
		if(lname == null) {
			lname = DEFAULT_LAYOUT;
		}
		
		return (PosMessageLayoutIF)beanFactory.getBeanObject(lname);
	}
}
