/*
 * Signals failures to create or release the per-thread application module, including a missing
 * module definition.
 */
package com.zentalin.glue.dao.bc4j;

import com.zentalin.glue.PosException;

/**
 * BC4J Application Module 예외 처리
 *
 */
public class PosAppModuleException extends PosException {
    public PosAppModuleException(String msg) {
        super(msg);
    }
    public PosAppModuleException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
