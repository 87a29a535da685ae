/*
 * Subclass of PosDaoException that only passes a message, and optionally a cause, to its parent.
 */
package com.zentalin.glue.dao;

public class PosUncategorizedSQLException extends PosDaoException {
	private static final long serialVersionUID = 1L;

	public PosUncategorizedSQLException(String message) {
		super(message);
	}

	public PosUncategorizedSQLException(String message, Throwable cause) {
		super(message, cause);
	}
}
