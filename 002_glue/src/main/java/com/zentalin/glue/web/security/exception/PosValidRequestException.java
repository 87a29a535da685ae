package com.zentalin.glue.web.security.exception;

/**
 * PosSecurityException for Valid Request
 */
public class PosValidRequestException extends PosSecurityException{

    /**
     * Create PosValidRequestException with the specified message
     * @param message
     */
    public PosValidRequestException(String message){
        super(message);
    }

    /**
     * Create PosValidRequestException with specified throwable
     * @param e
     */
    public PosValidRequestException(Throwable e){
        // Passes a null message up the chain, so getMessage gives null and the wrapped cause
        // carries the only detail.
        super(null,e);
    }

    /**
     * Create PosValidRequestException object with the specified message and throwable
     * @param message
     * @param e
     */
    public PosValidRequestException(java.lang.String message , Throwable e){
        super(message,e);
    }
}
