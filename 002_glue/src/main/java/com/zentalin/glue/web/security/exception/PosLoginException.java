package com.zentalin.glue.web.security.exception;

/**
 * PosSecurityException for Login
 */
public class PosLoginException extends PosSecurityException{
    /**
     * Create PosLoginException with the specified message
     * @param message
     */
    public PosLoginException(String message){
        super(message);
    }

    /**
     * Create PosLoginException with specified throwable
     * @param e
     */
    public PosLoginException(Throwable e){
        // Passes a null message up the chain, so getMessage gives null and the cause carries the
        // only detail.
        super(null,e);
    }

    /**
     * Create PosLoginException object with the specified message and throwable
     * @param message
     * @param e
     */
    public PosLoginException(java.lang.String message , Throwable e){
        super(message,e);
    }
}
