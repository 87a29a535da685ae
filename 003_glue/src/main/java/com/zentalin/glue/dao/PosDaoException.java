package com.zentalin.glue.dao;

import com.zentalin.glue.PosException;

/**
 * Dao Layer에서의 공통 예외를 정의하기 위해 만든 최상위 클래스.
 * 
 * sql - 예외와 관련된 SQL 문.
 * errorCode - 예외의 에러 코드.
 */
public class PosDaoException extends PosException {
    private String sql;
    /**
     * Neither constructor sets sql or errorCode, so sql stays null and errorCode stays 0 until
     * their setters are called.
     */
    private int errorCode;

    public PosDaoException(String message) {
        super(message);
    }

    public PosDaoException(String message, Throwable cause) {
        super(message, cause);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getSql() {
        return sql;
    }
    public void setSql(String sql) {
        this.sql = sql;
    }
}
