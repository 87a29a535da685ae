package com.zentalin.glue.biz.control;

/**
 * @desc	Controller를 가져오는 Provider
 *
 */
public class PosBizProvider {
    
    /**
     * @desc	Controller를 반환함.
     * 
     * @return	PosBizControlIF  
     */
	public static PosBizControlIF getController() {
		// Callers depend only on PosBizControlIF; the shared PosBizController instance is
		// returned.
		return PosBizController.getController();
	}
	
}
