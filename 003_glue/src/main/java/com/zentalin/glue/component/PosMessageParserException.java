package com.zentalin.glue.component;

import com.zentalin.glue.PosException;

/**
 * Posdata Parser Exception
 * - 전문 분석 처리중 발생하는 에러를 위한 Exception
 * 
 */
public class PosMessageParserException extends PosException {
	
	/**
	 * Glue Message Parser Exception 생성자
	 * @param msg
	 */
	public PosMessageParserException(String msg) {
		// Carries only a message. Use the two-argument form to keep the cause.
		super(msg);
	}
	
	/**
	 * Glue Message Parser Exception 생성자
	 * @param msg
	 * @param cause
	 */
	public PosMessageParserException(String msg, Throwable cause) {
		// Keeps the cause so the underlying stack trace stays reachable.
		super(msg, cause);
	}
}
