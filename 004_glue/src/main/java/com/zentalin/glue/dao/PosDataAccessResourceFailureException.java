package com.zentalin.glue.dao;

/**
 * 자료 원천 접근 실패 예외.
 */
public class PosDataAccessResourceFailureException extends PosDaoException {

	/**
	 * Fixed at 1 so serialized instances stay compatible across recompiles while the fields are
	 * unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 지정한 메시지를 가지는 PosDataAccessResourceFailureException을 생성한다.
	 * @param message 예외가 발생한 원인
	 */
	public PosDataAccessResourceFailureException(String message) {
		super(message);
	}

	/**
	 * 지정한 메시지와 root cause를 가지는 PosDataAccessResourceFailureException을 생성한다.
	 * @param message 예외가 발생한 원인
	 * @param cause root cause
	 */
	public PosDataAccessResourceFailureException(String message, Throwable cause) {
		super(message, cause);
	}
}
