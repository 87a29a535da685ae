/*
 * Adds no state to PosDaoException; its constructors forward the message and cause, so callers can
 * catch it by type.
 */
package com.zentalin.glue.dao;

public class PosBadSqlGrammarException extends PosDaoException {

	public PosBadSqlGrammarException(String message) {
		super(message);
	}

    public PosBadSqlGrammarException(String message, Throwable cause) {
        super(message, cause);
    }
}
