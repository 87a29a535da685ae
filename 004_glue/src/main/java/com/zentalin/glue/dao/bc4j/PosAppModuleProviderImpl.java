/*
 * Gives each thread its own BC4J root ApplicationModule, built lazily from the configured
 * definition and kept in a per-instance ThreadLocal. setAppModuleDefinition must run before the
 * first getAppModule. Later calls on the same thread return the cached module until
 * releaseAppModule returns it through Configuration and empties the slot. Failures in creating or
 * releasing are rethrown as PosAppModuleException with the underlying exception as cause.
 */
package com.zentalin.glue.dao.bc4j;

import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

import oracle.jbo.ApplicationModule;
import oracle.jbo.client.Configuration;

/**
 * @className	: PosAppModuleProviderImpl
 * @description : Implementation specification of interface PosAppModuleProvider
 * 
 */
public class PosAppModuleProviderImpl implements PosAppModuleProvider {

    /**
     * One slot per thread for this provider instance. It stays empty until getAppModule creates a
     * module, and is emptied again by releaseAppModule.
     */
    private final ThreadLocal moduleHolder = new ThreadLocal();
    private PosAppModuleDefinition appModuleDefinition;
    
	protected PosLog logger	= PosLogFactory.getLogger(getClass()); 
        
    /**
     * @methodName      : setAppModuleDefinition
     * @description     : 
     *          Bean setting AppModuleDefinition
     *
     * @param           : 
     *         appModuleDefinition
     * 
     * @return          : void
     */
    public void setAppModuleDefinition(PosAppModuleDefinition appModuleDefinition) {
        this.appModuleDefinition = appModuleDefinition;
    }

    
    /**
     * @methodName      : getAppModuleDefinition
     * @description     :
     *          Get AppModuleDefinition.
     * 
     * @return          : PosAppModuleDefinition
     */
    public PosAppModuleDefinition getAppModuleDefinition() {
        return this.appModuleDefinition;
    }

    
    /**
     * @methodName      : getAppModule
     * @description     :
     *          Get ApplicationModule, creating one for the current thread if needed.
     * 
     * @return          : ApplicationModule
     */
    public ApplicationModule getAppModule() {
        ApplicationModule applicationModule = (ApplicationModule)this.moduleHolder.get();
        if (applicationModule == null) {
            // Without a definition there are no names to create from, so the call fails instead of
            // returning null.
            if(this.appModuleDefinition == null){
                throw new PosAppModuleException("Fail to GET AppModule.. there is no appModuleDefinition");
            } else {
            	try {
                    applicationModule = Configuration.createRootApplicationModule(
                        this.appModuleDefinition.getAppModuleDefName(),
                        this.appModuleDefinition.getAppModuleConfigName());
                    // The module is cached only after creation succeeds, so a failed attempt
                    // leaves the slot empty and the next call tries again.
                    this.moduleHolder.set(applicationModule);
                    this.logger.logInfo(new StringBuffer("Created Application Module : [").append(appModuleDefinition.getAppModuleDefName())
                                                                       .append(", ").append(appModuleDefinition.getAppModuleConfigName())
                                                                       .append("] ").append(applicationModule).toString());
                } catch (Exception re) {
                    throw new PosAppModuleException(new StringBuffer("ERROR on creating Application Module : ")
                            .append(re.getMessage()).toString(), re);
                }
            }
        }
        return applicationModule;
    }

    
    /**
     * @methodName      : releaseAppModule
     * @description     : 
     *          Application Module release.
     *  
     * @return          : void
     */
    public void releaseAppModule() {
        ApplicationModule applicationModule = (ApplicationModule)this.moduleHolder.get();
        // Releasing when this thread holds no module only logs a warning and changes nothing.
        if (applicationModule == null) {
            this.logger.logWarn("Fail to RELEASE AppModule.. cannot get applicationModule ");  
            return;
        }
        try {
            // false is passed as the remove argument, so the module is released without asking for
            // its removal.
            Configuration.releaseRootApplicationModule(applicationModule, false);
            this.logger.logInfo(new StringBuffer("Released Application Module : ")
                                                                  .append(applicationModule.toString()).toString());
        } catch (Exception re) {
            throw new PosAppModuleException(new StringBuffer("ERROR on releasing Application Module : ")
                                                                  .append(re.getMessage()).toString(), re);
        } finally {
            // Runs even when release throws, so the thread never keeps a module that went through
            // release, and the next getAppModule builds a fresh one.
            this.moduleHolder.set(null); 
        }
    }
}
