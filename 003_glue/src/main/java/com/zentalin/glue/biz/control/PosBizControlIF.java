package com.zentalin.glue.biz.control;

import com.zentalin.glue.context.PosContext;

/**
 * @desc	Service를 실행시키는 Controller Interface
 * 
 *
 */

public interface PosBizControlIF {

	/**
	 * @desc Service를 실행시킴.
	 * 
	 * @param PosContext
	 * @return PosContext
	 */
	public PosContext doAction(PosContext context);
    
    /**
     * 
     * @desc   SubService 를 실행 시킴.
     * 
     * @param  PosContext, boolean
     * @return PosContext
     */
    public PosContext doSubController(PosContext context, boolean isNewTX);
    
}
