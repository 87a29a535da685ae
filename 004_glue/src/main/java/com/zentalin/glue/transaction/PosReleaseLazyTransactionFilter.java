/*
 * Servlet filter that, once the rest of the chain returns, ends every lazy transaction the request
 * thread registered in PosLazyTransactionHolder. It commits when the request completed and the
 * PosContext in the request attribute "PosContext" reports no exception. Otherwise it rolls back.
 * If the chain throws, the rollback happens and the exception still propagates. Each manager's
 * status and then the holder are cleared, so a pooled thread starts its next request with no open
 * transaction.
 */
package com.zentalin.glue.transaction;

import com.zentalin.glue.PosException;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class PosReleaseLazyTransactionFilter implements Filter {
	
	protected PosLog log = PosLogFactory.getLogger(this.getClass());

	public void destroy() {		
		
		log.logInfo("Filter is destroyed");
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
	throws IOException, ServletException {		
		
		
		// Runs after the chain. If it throws, the lazy transactions are rolled back and the
		// holder is cleared.
		boolean completed = false;
		try {
			filterChain.doFilter((HttpServletRequest) request, response);
			completed = true;
		} finally {
			if (completed) {
				releaseLazyTransactions(request);
			} else {
				releaseLazyTransactions(request, true);
			}
		}
				
	}

	public void init(FilterConfig filterConfig) throws ServletException {		
		
		log.logInfo("Filter is initialized");

	}
	
	
	/**
	 * The normal-completion path, which rolls back only when the context is missing or reports an
	 * exception.
	 */
	protected void releaseLazyTransactions(ServletRequest request){
		releaseLazyTransactions(request, false);
	}

	/** chainFailed: the request did not complete, so every open lazy transaction is rolled back. */
	private void releaseLazyTransactions(ServletRequest request, boolean chainFailed){
		
		PosLazyTransactionManager[] lazyTransactions = PosLazyTransactionHolder.get();				
		   
		// Nothing was registered on this thread, so there is nothing to end or clear.
		if (lazyTransactions == null) {
			return;
		}
		
		try {
			
			// The cursor-based rowset is cleared before any manager is committed or rolled back.
			PosContext glueContext = (PosContext) request.getAttribute("PosContext");
			if (glueContext != null) {
				glueContext.clearCursorBasedRowset();
			}			
			
			for (int i = 0, size = lazyTransactions.length; i < size; i++) {
				
				PosLazyTransactionManager transactionManager = lazyTransactions[i];
				try {					
					// Managers with no open status are skipped, but the continue still passes
					// through finally, so their status is cleared too.
					if (!transactionManager.isUnhandledTransaction()) {
						continue;
					}
					
					// Without a context, or when the request failed, the transaction is rolled back.
					// Its status is cleared in finally.
					if (glueContext == null || chainFailed) {
						try {
							transactionManager.lazyRollback();
						} catch (Exception e) {
							log.logError(new StringBuffer("Fail to rollback lazy transaction: ").append(e.getMessage()).toString(), e);
						}
						continue;
					}
					
					// The context flags an exception caught from a service, so the work is rolled
					// back even though the chain returned normally.
					if (glueContext.isThrowedException()) {
						try {
							transactionManager.lazyRollback();
							
							log.logInfo(new StringBuffer("Lazy transaction is rollbacked because of catching exception from glue service... [").append(i + 1).append("]").toString());
						} catch (Exception e) {
							log.logError(new StringBuffer("Fail to rollback lazy transaction: ").append(e.getMessage()).toString(), e);							
						}
					} else {
						
						try {
							transactionManager.lazyCommit();
							
							log.logInfo(new StringBuffer("Lazy transaction is committed... [").append(i + 1).append("]").toString());
						} catch (PosException commitException) {
							log.logError(new StringBuffer("Fail to commit lazy transaction: ").append(commitException.getMessage()).toString(), commitException);
							try {
								transactionManager.lazyRollback();
								
								log.logInfo(new StringBuffer("Lazy transaction is rollbacked... [").append(i + 1).append("]").toString());
							} catch (PosException rollbackException) {
								log.logError(new StringBuffer("Fail to rollback lazy transaction: ").append(rollbackException.getMessage()).toString(), rollbackException);
							}
						}
					}
				} finally {
					// Runs for every manager on every path. A stale status left on a pooled thread
					// would make the next request's startTransaction be refused.
					transactionManager.lazyClearTransactionStatus();
					
					log.logDebug(new StringBuffer("Lazy transaction status is cleared... [").append(i + 1).append("]").toString());
				}
			}
		} finally {

			// Runs even if a manager's handling throws, so the next request on this thread never
			// sees this request's managers.
			PosLazyTransactionHolder.clear(); 
		}

	}

}
