package com.zentalin.glue.scheduling;

/**
 * 이미 스케쥴링 된 job을 재실행하려고 할 때 발생하는 예외입니다.
 * <p>
 */
public class PosAlreadyRunningJobException extends PosSchedulerException {
	/**
	 * Subtype of PosSchedulerException, so handlers for that exception also catch this one.
	 */
	public PosAlreadyRunningJobException(String msg, Throwable cause) {
		super(msg,cause);
	}

	public PosAlreadyRunningJobException(String msg) {
		super(msg);
	}
}
