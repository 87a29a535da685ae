/*
 * Turns a PosContext into a resulting PosContext, one processing step.
 */
package com.zentalin.glue.component;

import com.zentalin.glue.context.PosContext;

/**
 * Glue Component 인터페이스
 * 
 */
public interface PosComponentIF {
	
	PosContext processComponent(PosContext ctx);

}
