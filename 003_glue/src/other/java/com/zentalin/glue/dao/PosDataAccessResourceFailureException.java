/*
 * A PosDaoException subtype with no extra state; both constructors hand the message, and
 * optionally the cause, unchanged to the parent.
 */
package com.zentalin.glue.dao;

/**
 * 커넥션 연결이 정상적이지 않을 경우
 * 
 */
public class PosDataAccessResourceFailureException extends PosDaoException {

    public PosDataAccessResourceFailureException(String message) {
        super(message);
    }

    public PosDataAccessResourceFailureException(String message, Throwable cause) {
        super(message, cause);
    }
}
