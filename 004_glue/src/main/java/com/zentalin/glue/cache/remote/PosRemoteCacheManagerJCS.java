package com.zentalin.glue.cache.remote;

import com.zentalin.glue.PosException;
import com.zentalin.glue.cache.PosCacheManagerJCS;

import org.springframework.beans.factory.InitializingBean;

/**
 * <code>PosRemoteCacheManagerJCS</code>는 캐시 객체를 제거할 때 원격 Application 들에게도
 * 제거 이벤트를 전송하는 JCS(Java Caching System) 기반 캐시 매니저.
 */
public class PosRemoteCacheManagerJCS extends PosCacheManagerJCS implements InitializingBean {

    /** cache Event 를 다른 인스턴스로 전송시키는 객체 */
    private PosCacheEventSender cacheEventSender;

    public PosRemoteCacheManagerJCS() {
        super();
    }

    /**
     * key 에 해당하는 객체를 지정한 지역에서 제거하고 해당 정보를 원격 Application 들에게 전송한다.
     * 
     * @param key
     * @param region
     */
    public void removeCacheObject(Object key, String region) {
        super.removeCacheObject(key, region);
        this.notifyRemote(key, region);
    }

    /** Removes from this node's cache only: an event from a peer is not sent on again. */
    void removeLocalCacheObject(Object key, String region) {
        super.removeCacheObject(key, region);
    }

    /**
     * key 와 지역 정보를 담은 캐시 제거 이벤트를 원격 Application 들에게 전송한다.
     * 
     * @param key
     * @param region
     */
    protected void notifyRemote(Object key, String region) {

        PosCacheEvent event = new PosCacheEvent((String) key, region);

        String response = this.cacheEventSender.sendEvent(event);

        if (log.isDebugEnabled()) {
            log.debug(response);
        }
    }

    /**
     * @return Returns the cacheEventSender.
     */
    public PosCacheEventSender getCacheEventSender() {
        return this.cacheEventSender;
    }

    /**
     * @param cacheEventSender The cacheEventSender to set.
     */
    public void setCacheEventSender(PosCacheEventSender cacheEventSender) {
        this.cacheEventSender = cacheEventSender;
    }

    public void afterPropertiesSet() throws Exception {
        if (this.cacheEventSender == null) {
            throw new PosException("Plz specify PosCacheEventSender");
        }
    }
}
