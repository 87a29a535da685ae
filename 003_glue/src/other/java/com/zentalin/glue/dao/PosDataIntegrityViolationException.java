/*
 * Adds nothing beyond its type: both constructors pass the message and optional cause to
 * PosDaoException, so sql stays null and errorCode 0 until set.
 */
package com.zentalin.glue.dao;

/**
 * 데이터 무결성 제약을 위반한 경우
 * 
 */
public class PosDataIntegrityViolationException extends PosDaoException {

    public PosDataIntegrityViolationException(String message) {
        super(message);
    }

    public PosDataIntegrityViolationException(String message, Throwable cause) {
        super(message, cause);
    }
}
