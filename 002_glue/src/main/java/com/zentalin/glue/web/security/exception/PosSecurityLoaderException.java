package com.zentalin.glue.web.security.exception;

/**
 * PosSecurityException for Security Loader
 */
public class PosSecurityLoaderException extends PosSecurityException{

    /**
     * Create PosSecurityLoaderException with the specified message
     * @param message
     */
    public PosSecurityLoaderException(String message){
        super(message);
    }

    /**
     * Create PosSecurityLoaderException with specified throwable
     * @param e
     */
    public PosSecurityLoaderException(Throwable e){
        // Passes a null message up the chain, so getMessage gives null and the wrapped cause
        // carries the only detail.
        super(null,e);
    }

    /**
     * Create PosSecurityLoaderException object with the specified message and throwable
     * @param message
     * @param e
     */
    public PosSecurityLoaderException(java.lang.String message , Throwable e){
        super(message,e);
    }
}
