/*
 * Reports failures and unsupported operations of the BC4J DAO as a PosDaoException, optionally
 * carrying the underlying cause.
 */
package com.zentalin.glue.dao.bc4j;

import com.zentalin.glue.dao.PosDaoException;

public class PosBC4JException extends PosDaoException {

	private static final long serialVersionUID = 1L;

	public PosBC4JException(String message) {
		super(message);
	}

	public PosBC4JException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
