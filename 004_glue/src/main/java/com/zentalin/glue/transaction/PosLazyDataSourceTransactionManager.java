/*
 * Defers the end of a transaction. The ordinary commit, rollback and clear only log and return
 * true, so the transaction stays open on the thread. The lazy methods call the parent's real
 * versions. Since nothing is cleared, a later startTransaction on the same thread is refused and
 * its work joins the first transaction.
 */
package com.zentalin.glue.transaction;

import com.zentalin.glue.PosException;

public class PosLazyDataSourceTransactionManager extends PosDataSourceTransactionManager
		implements PosLazyTransactionManager {	
		
	/**
	 * True while this thread still holds a status, that is, until lazyClearTransactionStatus runs.
	 */
	public boolean isUnhandledTransaction(){
		
		if (getTransactionStatus() != null) {
			return true;
		} else {
			return false;
		}
	}

	public void clearTransactionStatus() {
		
		if(log.isDebugEnabled()){
			log.logDebug("LazyTransactionManager do not clear TransactionStatus, until this thread will be end");
		}		
	}

	/**
	 * Reports success although nothing is committed, so callers proceed as if done.
	 */
	public boolean commit() throws PosException {
		
		if(log.isDebugEnabled()){
			log.logDebug("LazyTransactionManager do not commit Transaction, until this thread will be end");
		}		
		
		return true;
	}

	public boolean rollback() throws PosException {
		
		if(log.isDebugEnabled()){
			log.logDebug("LazyTransactionManager do not rollback Transaction, until this thread will be end");
		}		
		
		return true;
	}
	
	public void lazyClearTransactionStatus() {

		super.clearTransactionStatus();
		
	}

	public boolean lazyCommit() throws PosException {
		
		return super.commit();
	}

	public boolean lazyRollback() throws PosException {
		
		return super.rollback();
	}
	
	
}
