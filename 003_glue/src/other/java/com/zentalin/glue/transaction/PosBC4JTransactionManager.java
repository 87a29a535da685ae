/*
 * Commits or rolls back the transaction of the BC4J application module supplied by a
 * PosAppModuleProvider. The provider must be set before commit, rollback or clearTransactionStatus
 * is called. Each commit or rollback fetches the module anew and raises PosException when the
 * module is missing or the operation fails. clearTransactionStatus hands the module back to the
 * provider.
 */
package com.zentalin.glue.transaction;

import com.zentalin.glue.PosException;
import com.zentalin.glue.dao.bc4j.PosAppModuleProvider;

import oracle.jbo.ApplicationModule;

/**
 * BC4J 에서 사용되는 Application Module의 transaction을
 * commit/rollback 처리하는 Class.
 */
public class PosBC4JTransactionManager implements PosTransactionManager{

	private PosAppModuleProvider appModuleProvider;

	public PosBC4JTransactionManager() {
	}

	public void setAppModuleProvider(PosAppModuleProvider appModuleProvider) {
		this.appModuleProvider = appModuleProvider;
	}

	public PosAppModuleProvider getAppModuleProvider() {
		return appModuleProvider;
	}

	/**
	 * No work is done here; the transaction is driven only through commit and rollback.
	 */
	public void startTransaction() throws PosException {
	}

	public boolean commit() throws PosException {
		ApplicationModule appModule = appModuleProvider.getAppModule();
		if(appModule != null){
			try{
				appModule.getTransaction().commit();
				return true;
			} catch(Exception e){
				throw new PosException("트랜잭션 커밋 실패 - " + e.getMessage(), e);
			}
		} else {
			throw new PosException("커밋 대상의 Application Module이 존재하지 않습니다.");
		}
	}

	public boolean rollback() throws PosException {
		ApplicationModule appModule = appModuleProvider.getAppModule();
		if(appModule != null){
			try{
				appModule.getTransaction().rollback();
				return true;
			} catch(Exception e){
				throw new PosException("트랜잭션 롤백 실패 - " + e.getMessage(), e);
			}
		} else {
			throw new PosException("롤백 대상의 Application Module이 존재하지 않습니다.");
		}
	}

	public void clearTransactionStatus() {
		appModuleProvider.releaseAppModule();
	}
}
