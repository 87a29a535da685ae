package com.zentalin.glue.scheduling;

/**
 * 이미 실행된 job을 재실행하려고 할 때 발생하는 예외입니다.
 * <p>
 * 
 */
public class PosAlreadyCompletedJobException extends PosSchedulerException {
	
	/**
	 * Subtype of PosSchedulerException, so handlers for that exception also catch this one.
	 */
	public PosAlreadyCompletedJobException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public PosAlreadyCompletedJobException(String msg) {
		super(msg);
	}
}
