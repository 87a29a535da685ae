package com.zentalin.glue.web.security.exception;

/**
 * PosSecurityException for PageAccess
 */
public class PosPageAccessException extends PosSecurityException{

    /**
     * Create PosPageAccessException with the specified message
     * @param message
     */
    public PosPageAccessException(String message){
        super(message);
    }

    /**
     * Create PosPageAccessException with specified throwable
     * @param e
     */
    public PosPageAccessException(Throwable e){
        // Passes a null message up the chain, so getMessage gives null and the wrapped cause
        // carries the only detail.
        super(null,e);
    }

    /**
     * Create PosPageAccessException object with the specified message and throwable
     * @param message
     * @param e
     */
    public PosPageAccessException(java.lang.String message , Throwable e){
        super(message,e);
    }
}
