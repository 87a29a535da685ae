/*
 * Adds the operations that really end a deferred transaction, plus a check for an open one.
 */
package com.zentalin.glue.transaction;

import com.zentalin.glue.PosException;

public interface PosLazyTransactionManager extends PosTransactionManager {
	
	boolean isUnhandledTransaction();

	void lazyClearTransactionStatus();

	boolean lazyCommit() throws PosException;

	boolean lazyRollback() throws PosException;
}
