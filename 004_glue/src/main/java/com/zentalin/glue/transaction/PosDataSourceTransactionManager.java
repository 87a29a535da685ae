/*
 * Wraps Spring's DataSourceTransactionManager and keeps each thread's TransactionStatus in a
 * ThreadLocal. One shared instance can therefore serve many threads, each with its own
 * transaction. The required order per thread is startTransaction, then commit or rollback, then
 * clearTransactionStatus. A second start before the clear is refused with a fatal log and keeps
 * the first transaction. Spring's TransactionException is rethrown as PosException.
 */
package com.zentalin.glue.transaction;

import com.zentalin.glue.PosException;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionException;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class PosDataSourceTransactionManager implements PosTransactionManager {

	protected PosLog log = PosLogFactory.getLogger(this.getClass());

	private DataSourceTransactionManager transactionManager;
	private PosTransactionDefinition transactionDefinition;
	
	/**
	 * Holds at most one TransactionStatus per thread; null means no transaction was started, or
	 * the last one was cleared.
	 */
	private ThreadLocal transactionStatusHolder = new ThreadLocal();	
	
	/**
	 * The data source must be supplied through setDataSource before the first startTransaction.
	 */
	public PosDataSourceTransactionManager() {		
		transactionManager = new DataSourceTransactionManager();
		transactionDefinition = new PosDefaultTransactionDefinition();
	}

	public PosDataSourceTransactionManager(DataSource dataSource) {
		this();
		transactionManager.setDataSource(dataSource);
	}

	public void setDataSource(DataSource dataSource) {
		transactionManager.setDataSource(dataSource);
	}

	/**
	 * Only transactions started after this call use the new definition; running ones keep theirs.
	 */
	public void setTransactionDefinition(PosTransactionDefinition transactionDefinition) {
		this.transactionDefinition = transactionDefinition;
		
		log.logInfo(new StringBuffer("[").append(transactionDefinition.getName()).append("] transaction is re-configured -> ").append(transactionDefinition.toString()).toString());
	}
		
	public void startTransaction() throws PosException{				
		
		// With a status already present, nothing new is begun and nothing nests; the existing
		// transaction stays in effect until it is cleared.
		if(getTransactionStatus() == null){
			
			TransactionStatus transactionStatus = transactionManager.getTransaction(transactionDefinition);
					
			transactionStatusHolder.set(transactionStatus);
			
			log.logInfo("Glue: Transaction Start");
			
		}else{
			
			log.logFatal("------------------------------------------");
			log.logFatal("Already transaction was started!!");
			log.logFatal("Do not invoke 'startTransaction' twice!!");
			log.logFatal("------------------------------------------");
						
		}
				
	}

	public boolean commit() throws PosException {
		
		try {
			
			TransactionStatus transactionStatus = getTransactionStatus();
			
			// With no status, this returns false instead of throwing. The status is not cleared
			// after a commit, so the caller must still call clearTransactionStatus or the next
			// start on this thread is refused.
			if(transactionStatus == null){
				
				log.logWarn("Glue: Transaction Status is empty. Commit operation is aborted");
				
				return false;
			}
						
			transactionManager.commit(transactionStatus);
			
			log.logInfo("Glue: Commit Complete");
			
		} catch (TransactionException e) {
			
			throw new PosException(e.getMessage(), e);			
		}	
		
		return true;
		
	}		

	public boolean rollback() throws PosException {
		
		try {
			
			TransactionStatus transactionStatus =  getTransactionStatus();
			
			// Same rule as commit: returns false with no status and leaves clearing to the caller.
			if(transactionStatus == null){
				
				log.logWarn("Glue: Transaction Status is empty. Rollback operation is aborted");			
				return false;
			}
			
			transactionManager.rollback(transactionStatus);
			
			log.logInfo("Glue: Rollback Complete");
			
		} catch (TransactionException e) {
			
			throw new PosException(e.getMessage(), e);			
		}	

		return true;
	}
	
	/**
	 * Builds a PROPAGATION_REQUIRED definition. Spring reads the timeout in seconds, so 5000 means
	 * 5000 seconds.
	 */
	protected TransactionDefinition createTransactionDefinition(int isoLevel,  boolean readOnly){
		
		DefaultTransactionDefinition transactionDefinition = new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRED);
		transactionDefinition.setTimeout(5000);
		transactionDefinition.setReadOnly(readOnly);
		transactionDefinition.setIsolationLevel(isoLevel);		
		transactionDefinition.setName("glue-transaction-definition");
		
		
		log.logInfo(new StringBuffer("glue-transaction-definition is created: ").append(transactionDefinition.toString()).toString());
		
		return transactionDefinition;
	}
	
	protected DataSourceTransactionManager getTransactionManager(){
		return transactionManager;
	}		
	
	/**
	 * Returns the current thread's status, or null when none is held.
	 */
	protected TransactionStatus getTransactionStatus(){
		return (TransactionStatus) transactionStatusHolder.get();
	}

	/**
	 * Only forgets this thread's status and does not end the Spring transaction, so commit or
	 * rollback must come first.
	 */
	public void clearTransactionStatus() {
		
		transactionStatusHolder.set(null);
		
		log.logInfo("Glue: Transaction Status is Cleared");
	}

}
