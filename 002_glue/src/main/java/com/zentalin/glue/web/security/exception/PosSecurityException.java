package com.zentalin.glue.web.security.exception;

import com.zentalin.glue.PosException;

/**
 * Super Class for Security Exception
 */
public class PosSecurityException extends PosException {
    public PosSecurityException(){
        // Both this and the throwable-only constructor pass a null message, so only a cause, if
        // any, describes the failure.
        super(null);
    }
    
    /**
     * Create a Exception object with message
     * 
     * @param message
     */
    public PosSecurityException(String message){
        super(message);
    }
    
    /**
     * Create a Exception object with Throwable
     * 
     * @param throwable
     */
    public PosSecurityException(Throwable throwable){
        super(null,throwable);
    }
    
    /**
     * Create a Exception object with message & throwable
     * 
     * @param message
     * @param throwable
     */
    public PosSecurityException(String message, Throwable throwable){
        super(message,throwable);
    }

}
