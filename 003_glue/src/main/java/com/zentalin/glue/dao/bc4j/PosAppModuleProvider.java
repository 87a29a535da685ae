package com.zentalin.glue.dao.bc4j;

import oracle.jbo.ApplicationModule;

/**
 * Business Components을 사용하는 DAO에서 사용할 어플리케이션 모듈을 제공한다.
 * 
 * 
 */
public interface PosAppModuleProvider {
    /**
     * Application Module을 생성하여 제공한다
     * @return
     */
    ApplicationModule getAppModule();

    /**
     * 생성된 Application Module을 해제한다
     */
    void releaseAppModule();
}
