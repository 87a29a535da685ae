package com.zentalin.glue.component;

import com.zentalin.glue.PosException;

/**
 * Posdata Creator Exception
 * - 전문 생성 처리중 발생하는 에러를 위한 Exception
 * 
 */
public class PosMessageCreatorException extends PosException {
	
	/**
	 * Glue Message Creator Exception 생성자
	 * @param msg
	 */
	public PosMessageCreatorException(String msg) {
		// Carries only a message. Use the two-argument form to keep the cause.
		super(msg);
	}
	
	/**
	 * Glue Message Creator Exception 생성자
	 * @param msg
	 * @param cause
	 */
	public PosMessageCreatorException(String msg, Throwable cause) {
		// Keeps the cause so the underlying stack trace stays reachable.
		super(msg, cause);
	}
}
