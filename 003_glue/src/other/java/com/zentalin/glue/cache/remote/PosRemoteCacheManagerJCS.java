package com.zentalin.glue.cache.remote;

import com.zentalin.glue.PosException;
import com.zentalin.glue.cache.PosCacheManagerJCS;

import org.springframework.beans.factory.InitializingBean;

public class PosRemoteCacheManagerJCS extends PosCacheManagerJCS implements
        InitializingBean {

    private PosCacheEventSender cacheEventSender;

    public PosRemoteCacheManagerJCS() {
        super();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zentalin.glue.cache.PosCacheManagerJCS#removeCacheObject(java.lang.Object,
     *      java.lang.String)
     */
    public void removeCacheObject(Object key, String region) {
        super.removeCacheObject(key, region);

        removeRemoteCacheObject(key, region);
    }

    /** Removes from this node's cache only: an event from a peer is not sent on again. */
    void removeLocalCacheObject(Object key, String region) {
        super.removeCacheObject(key, region);
    }

    /**
     * 
     * @param key
     * @param region
     */
    protected void removeRemoteCacheObject(Object key, String region) {

        PosCacheEvent event = new PosCacheEvent((String) key, region);

        String status = cacheEventSender.sendEvent(event);

        if (logger.isDebugEnabled())
            logger.debug(status);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
     */
    public void afterPropertiesSet() throws Exception {
        if (cacheEventSender == null) {
            throw new PosException("Plz specify PosCacheEventSender");
        }
    }

    /**
     * @return the cacheEventSender
     */
    public PosCacheEventSender getCacheEventSender() {
        return cacheEventSender;
    }

    /**
     * @param cacheEventSender
     *            the cacheEventSender to set
     */
    public void setCacheEventSender(PosCacheEventSender cacheEventSender) {
        this.cacheEventSender = cacheEventSender;
    }
}
