/*
 * Gathers every bean of type PosCacheManager from the Spring factory behind PosContext, once, at
 * construction. For each incoming PosCacheEvent it then removes the event's key from the event's
 * region in each of those managers, in bean-name order. Remote-aware managers get a local-only
 * removal, so a peer's invalidation is not broadcast back out. PosCacheEventServlet in this
 * document creates one instance in its init and calls processCacheEvent for every request.
 */
package com.zentalin.glue.cache.remote;

import com.zentalin.glue.PosException;
import com.zentalin.glue.bean.PosBeanFactoryImpl;
import com.zentalin.glue.cache.PosCacheManager;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

import org.springframework.beans.factory.ListableBeanFactory;

/**
 * <code>PosCacheEventProcessor</code> 
 * <p>원격으로 들어온 여러 Request 값을 분석하여
 * 초기화 할 PosCacheManager 를 선별하고 해당 객체를 Invalidation 한다. 
 * 이 클래스는 <code>PosCacheEventServlet</code>에서 호출된다.</p>
 */
public class PosCacheEventProcessor {

    /** logger */
    protected PosLog logger = PosLogFactory.getLogger(getClass());

    /** PosCacheManager 의 배열*/
    private PosCacheManager[] cacheManagers;

    /** 위 배열의 갯수 */
    private int cacheManagerCount;

    /** PosCacheManager class*/
    static Class cacheManagerClass;

    public PosCacheEventProcessor() {
       this.init();
    }

    /**
     * Invalidation 요청을 처리하기 위한 객체 생성
     */
    private void init() {

        PosBeanFactoryImpl beanFactory = (PosBeanFactoryImpl) PosContext.getBeanFactory();

        ListableBeanFactory factory = beanFactory.getWrappedBeanFactory();

        // The Class is looked up once and kept in a static field shared by all instances.
        if (cacheManagerClass == null) {
            try {
                cacheManagerClass = Class.forName("com.zentalin.glue.cache.PosCacheManager");
            } catch (ClassNotFoundException e1) {
                throw new NoClassDefFoundError(e1.getMessage());
            }
        }

        String[] names = factory.getBeanNamesForType(cacheManagerClass);

        cacheManagerCount = names.length;

        // Construction fails when no cache manager bean exists, so processCacheEvent never runs
        // against an empty array.
        if (cacheManagerCount == 0) {
            throw new PosException("Cannot find CacheManager bean in context xml file");
        }

        this.cacheManagers = new PosCacheManager[cacheManagerCount];

        for (int i = 0; i < cacheManagerCount; i++) {
            PosCacheManager cacheManager = (PosCacheManager) beanFactory.getBeanObject(names[i]);
            this.cacheManagers[i] = cacheManager;
            logger.logInfo("Cache Manager is registered {bean name:" + names[i] + ",class:"
                    + this.cacheManagers[i].getClass().getName());
        }
    }

    /**
     * cache Invalidation 처리할 객체를 알아내고, 해당 객체를 Invalidation 한다.
     */
    public String processCacheEvent(PosCacheEvent event) {

        String message = "successfully processed";
        
        logger.logInfo("Requested cache event:" + event);
        
        for (int i = 0; i < this.cacheManagerCount; i++) {
            // removeLocalCacheObject skips notifyRemote; removeCacheObject on this type would send
            // the event on to its own targets again.
            if (this.cacheManagers[i] instanceof PosRemoteCacheManagerJCS) {
                ((PosRemoteCacheManagerJCS) this.cacheManagers[i]).removeLocalCacheObject(event.getCacheKey(), event.getRegionName());
            } else {
                this.cacheManagers[i].removeCacheObject(event.getCacheKey(), event.getRegionName());
            }
        }
        
        // The message is fixed; an exception from any manager propagates out of the loop and
        // leaves later managers untouched.
        return message;
    }
}
