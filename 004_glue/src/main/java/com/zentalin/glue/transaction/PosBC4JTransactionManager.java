/*
 * Drives transactions through an oracle.jbo ApplicationModule that a provider supplies.
 * startTransaction does nothing. commit and rollback act on the module's own transaction, wrap any
 * failure in PosException and throw when no module is available. clearTransactionStatus hands the
 * module back to the provider.
 */
package com.zentalin.glue.transaction;

import com.zentalin.glue.PosException;
import com.zentalin.glue.dao.bc4j.PosAppModuleProvider;

import oracle.jbo.ApplicationModule;

public class PosBC4JTransactionManager implements PosTransactionManager {

	private PosAppModuleProvider appModuleProvider;

	public void setAppModuleProvider(PosAppModuleProvider appModuleProvider) {
		this.appModuleProvider = appModuleProvider;
	}

	public PosAppModuleProvider getAppModuleProvider() {
		return this.appModuleProvider;
	}

	/**
	 * The work runs in whatever transaction the provider's module already holds, so there is no
	 * begin step.
	 */
	public void startTransaction() throws PosException { }

	public boolean commit() throws PosException {
		ApplicationModule application = appModuleProvider.getAppModule();

		if (application != null) {

			try {
				application.getTransaction().commit();
				return true;
			} catch (Exception e) {
				throw new PosException(new StringBuffer("Fail to COMMIT TRANSACTION - ").append(e.getMessage()).toString(), e);
			}

		} else {
			throw new PosException("there is NO AppModule to commit");
		}

	}

	public boolean rollback() throws PosException {
		ApplicationModule application = appModuleProvider.getAppModule();

		if (application != null) {

			try {
				application.getTransaction().rollback();
				return true;
			} catch (Exception e) {
				throw new PosException(new StringBuffer("Fail to ROLLBACK TRANSACTION - ").append(e.getMessage()).toString(), e);
			}

		} else {
			throw new PosException("there is NO AppModule to rollback");
		}


	}

	/**
	 * Callers run this in finally, so the module is released whether the commit or rollback
	 * succeeded or failed.
	 */
	public void clearTransactionStatus() {
		appModuleProvider.releaseAppModule();
	}

}
