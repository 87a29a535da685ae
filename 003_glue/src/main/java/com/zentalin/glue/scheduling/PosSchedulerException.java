/*
 * Scheduler failures are wrapped in this PosException, with or without the underlying cause.
 */
package com.zentalin.glue.scheduling;

import com.zentalin.glue.PosException;

/**
 * 스케쥴러 시스템에서 발생하는 일반적인 예외입니다. 
 * <p>
 */
public class PosSchedulerException extends PosException {

	public PosSchedulerException(String message) {
		super(message);
	}

	public PosSchedulerException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
