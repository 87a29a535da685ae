package com.zentalin.glue.dao;

/**
 * 잘못된 SQL문 형식 예외.
 */
public class PosBadSqlGrammarException extends PosDaoException {

	/**
	 * Fixed at 1 so serialized instances stay compatible across recompiles while the fields are
	 * unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 지정한 메시지를 가지는 PosBadSqlGrammarException을 생성한다.
	 * @param message 예외가 발생한 원인
	 */
	public PosBadSqlGrammarException(String message) {
		super(message);
	}

	/**
	 * 지정한 메시지와 root cause를 가지는 PosBadSqlGrammarException을 생성한다.
	 * @param message 예외가 발생한 원인
	 * @param cause root cause
	 */
	public PosBadSqlGrammarException(String message, Throwable cause) {
		super(message, cause);
	}
}
