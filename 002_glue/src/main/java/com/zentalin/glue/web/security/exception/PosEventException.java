package com.zentalin.glue.web.security.exception;

/**
 * PosSecurityException for Event
 */
public class PosEventException extends PosSecurityException{

    /**
     * Create PosEventException with the specified message
     * @param message
     */
    public PosEventException(String message){
        super(message);
    }

    /**
     * Create PosEventException with specified throwable
     * @param e
     */
    public PosEventException(Throwable e){
        // Passes a null message up the chain, so getMessage gives null and the cause carries the
        // only detail.
        super(null,e);
    }

    /**
     * Create PosEventException object with the specified message and throwable
     * @param message
     * @param e
     */
    public PosEventException(java.lang.String message , Throwable e){
        super(message,e);
    }


}
