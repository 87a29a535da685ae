package com.zentalin.glue.component;

import com.zentalin.glue.PosException;

/**
 * Posdata Sender Exception
 * - 전문 송신 처리중 발생하는 에러를 위한 Exception
 * 
 */
public class PosMessageSenderException extends PosException {

	/**
	 * Glue Message Sender Exception 생성자
	 * @param msg
	 */
	public PosMessageSenderException(String msg) {
		// Carries only a message. Use the two-argument form to keep the cause.
		super(msg);
	}
	
	/**
	 * Glue Message Sender Exception 생성자
	 * @param msg
	 * @param cause
	 */
	public PosMessageSenderException(String msg, Throwable cause) {
		// Keeps the cause so the underlying stack trace stays reachable.
		super(msg, cause);
	}
}
