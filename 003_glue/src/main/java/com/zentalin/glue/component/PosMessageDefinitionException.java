package com.zentalin.glue.component;

import com.zentalin.glue.PosException;

/**
 * Posdata Message Definition Exception
 * - 전문 정의 처리중 발생하는 에러를 위한 Exception
 * 
 */
public class PosMessageDefinitionException extends PosException {
	
	/**
	 * Glue Message Definition Exception 생성자
	 * @param msg
	 */
	public PosMessageDefinitionException(String msg) {
		// Carries only a message. Use the two-argument form to keep the cause.
		super(msg);
	}
	
	/**
	 * Glue Message Definition Exception 생성자
	 * @param msg
	 * @param cause
	 */
	public PosMessageDefinitionException(String msg, Throwable cause) {
		// Keeps the cause so the underlying stack trace stays reachable.
		super(msg, cause);
	}
}
