/*
 * Creates one BC4J root application module per thread from the definition's two names and keeps it
 * in a ThreadLocal until it is released. getAppModule creates the module on the first call in a
 * thread and returns that same instance on later calls. releaseAppModule hands the module back to
 * Configuration and clears the slot. The definition must be set before the first getAppModule
 * call. A thread that never releases keeps its module referenced by the ThreadLocal.
 */
package com.zentalin.glue.dao.bc4j;

import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

import oracle.jbo.ApplicationModule;
import oracle.jbo.client.Configuration;

/**
 *  Application Module 정의 정보로 어플리케이션 모듈을 생성하고, 쓰레드별로 관리한다.
 */
public class PosAppModuleProviderImpl implements PosAppModuleProvider {
    /** 생성된 ApplicationModule을 저장하는 ThreadLocal 객체. */
    private final ThreadLocal threadModule = new ThreadLocal();
    
    /** Application Module 정의 정보 */
    private PosAppModuleDefinition appModuleDefinition;
    
	protected PosLog log;
 
    public PosAppModuleProviderImpl() {
    	// The logger is looked up by the runtime class, so a subclass logs under its own name.
    	this.log = PosLogFactory.getLogger(this.getClass());
    }
    
    /**
     * Application Module 정의 정보를 셋팅한다.
     * @param appModuleDefinition
     */
    public void setAppModuleDefinition(PosAppModuleDefinition appModuleDefinition) {
        // Replacing the definition affects only threads that have no module yet; modules already
        // cached keep the names they were created with.
        this.appModuleDefinition = appModuleDefinition;
    }
    
    /**
     * Application Module 정의 정보를 리턴한다.
     * @return
     */
    public PosAppModuleDefinition getAppModuleDefinition() {
        return appModuleDefinition;
    }

    /* (non-Javadoc)
     * @see com.zentalin.glue.dao.bc4j.PosAppModuleProvider#getAppModule()
     */
    public ApplicationModule getAppModule() {
        // A non-null value means this thread already created a module, so the same instance is
        // returned without building a new one.
        ApplicationModule module = (ApplicationModule)threadModule.get();
        if ( module == null ) {
        	if ( appModuleDefinition == null ) {
                // Thrown outside the try, so it reaches the caller as it is rather than wrapped in
                // a creation error.
                throw new PosAppModuleException("AppModuleDefinition 정보가 없습니다.");
        	}
            try {
                module = Configuration.createRootApplicationModule(
                		appModuleDefinition.getAppModuleDefName(),
                		appModuleDefinition.getAppModuleConfigName());
                // The module is cached before logging, so a failure while logging still leaves the
                // module stored for this thread.
                threadModule.set(module);  
                log.logInfo("Application Module 생성완료: [" + appModuleDefinition.getAppModuleDefName() + ", " +
                		appModuleDefinition.getAppModuleConfigName() + "] " + module);
            }
            catch (Exception e) {
                // Any creation failure, checked or unchecked, is rethrown with its message and
                // cause.
                throw new PosAppModuleException("Application Module 생성중 에러: " + e.getMessage(), e);
            }
        }
        return module;
    }
    
    /* (non-Javadoc)
     * @see com.zentalin.glue.dao.bc4j.PosAppModuleProvider#releaseAppModule()
     */
    public void releaseAppModule() {
        ApplicationModule appModule = (ApplicationModule)threadModule.get();
        if ( appModule == null ) {
        	// Releasing twice, or without a prior getAppModule in this thread, only logs a warning
        	// and returns.
        	log.logWarn("생성된 AppModule이 없습니다.");
        	return;
        }
        try {
            Configuration.releaseRootApplicationModule(appModule, false);
            log.logInfo("AppModule release 완료: " + appModule.toString());
        }
        catch (Exception e) {
        	 throw new PosAppModuleException("Application Module release 에러: " + e.getMessage(), e);
        }
        finally {
            // The slot is cleared even when release fails, so the next getAppModule in this thread
            // builds a new module.
            threadModule.set(null);
        }
    }
}
