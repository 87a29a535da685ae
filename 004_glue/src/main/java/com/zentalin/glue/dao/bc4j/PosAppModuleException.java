package com.zentalin.glue.dao.bc4j;

import com.zentalin.glue.PosException;

/**
 * Thrown by PosAppModuleProviderImpl when no definition is set, or when creating or releasing an
 * application module fails.
 */
public class PosAppModuleException extends PosException {
	//The serialVersion UID of the PosAppModuleException
	private static final long serialVersionUID = 1L;

    /**
     *@param pStrMsg The message string
     */
    public PosAppModuleException(String pStrMsg) {
        super(pStrMsg);
    }

    /**
     *@param pStrMsg   The message string
     *@param pThrCause The caused Throwable
     */
    public PosAppModuleException(String pStrMsg, Throwable pThrCause) {
        super(pStrMsg, pThrCause);
    }

}
