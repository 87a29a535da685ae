/*
 * Wraps BC4J query, DML and view object lookup failures raised by the DAO, keeping the original
 * cause.
 */
package com.zentalin.glue.dao.bc4j;

import com.zentalin.glue.dao.PosDaoException;

/**
 * BC4J 연동에 대한 예외 처리 클래스
 *
 */
public class PosBC4JException extends PosDaoException {
    public PosBC4JException(String msg) {
        super(msg);
    }
    public PosBC4JException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
