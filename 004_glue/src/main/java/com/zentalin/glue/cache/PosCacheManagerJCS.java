package com.zentalin.glue.cache;

import com.zentalin.glue.PosException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.jcs.JCS;
import org.apache.jcs.access.exception.CacheException;

/**
 * <code>PosCacheManagerJCS</code>는 
 * JCS(Java Caching System)
 * <p>를 이용하여 캐쉬 처리 작업을 수행하는 클래스.
 */
public class PosCacheManagerJCS implements PosCacheManager {

    /** logger 선언 */
    protected Log log = LogFactory.getLog(getClass());

    // Constants
    // -----------------------------------------------------------------------------------------------

    protected static final String DEFAULT_REGION = "_default-region";

    // Member variables
    // --------------------------------------------------------------------------------------------

    /** CacheHolder 로 부터 JCS cache 를 얻어온다.*/
    protected PosCacheHolder cacheHolder;

    // Constructor
    // ---------------------------------------------------------------------------------------
    /**
     * Creates a new instance of PosCacheManagerJCS
     */
    public PosCacheManagerJCS() {
        this.cacheHolder = PosCacheHolder.getInstance();
    }

    // Methods
    // --------------------------------------------------------------------------------------------

    private JCS getRegionCache(String region) {
        
        JCS cache = (JCS) this.cacheHolder.getCache(region);
        
        if(cache == null) {
            if (log.isDebugEnabled()) {
                log.debug("Cache does not exist for region [" + region + "]. Create new cache object");
            }
            
            try {
                cache = JCS.getInstance(region);
            } catch (CacheException e) {
                throw new PosException(e.getMessage(), e);
            }
            
            this.cacheHolder.putCache(region, cache);
        } 
        
        return cache;
    }

    /**
     * 디폴트 지역(default region) 으로 부터 key 에 해당하는 객체를 가져온다
     * 
     * @param key
     * @return Object
     */
    public Object getCacheObject(Object key) {
        return this.getCacheObject(key, DEFAULT_REGION, null);
    }

    /**
     * 지정한 지역(region) 으로 부터 key 에 해당하는 객체를 가져온다
     * 
     * @param key
     * @param region
     * @return Object
     */
    public Object getCacheObject(Object key, String region) {
        return this.getCacheObject(key, region, null);
    }

    /**
     * 주어진 key 에 해당하고 지정한 지역(region)에 속하는 객체를 가져온다
     * key 에 해당하는 객체가 존재하지 않으면 주어진 캐시로더를 이용해서 가져와 캐시에 등록한다
     * 
     * @param key
     * @param region
     * @param cacheLoader 
     * @return Object
     */
    public Object getCacheObject(Object key, String region, PosCacheLoader cacheLoader) {
        JCS cache = this.getRegionCache(region);

        Object object = cache.get(key);

        if (object == null && cacheLoader != null) {
            object = cacheLoader.loadCacheObject(key, region);

            if (object != null)
                try {
                    cache.put(key, object);
                } catch (CacheException e) {
                    throw new PosException(e.getMessage(), e);
                }
        }

        return object;
    }

    /**
     * key, 객체 쌍을 캐시 디폴트 지역(default region) 에 등록한다
     * 
     * @param key
     * @param object
     * @return void
     */
    public void putCacheObject(Object key, Object object) {
        this.putCacheObject(key, object, DEFAULT_REGION);
    }

    /**
     * key, 객체 쌍을 지정한 지역(region) 에 등록한다
     * 
     * @param key
     * @param object
     * @param region
     * @return void
     */
    public void putCacheObject(Object key, Object object, String region) {
        JCS cache = this.getRegionCache(region);

        try {
            cache.put(key, object);
        } catch (CacheException e) {
            throw new PosException(e.getMessage(), e);
        }
    }

    /**
     * key 에 해당하는 객체가 캐시에 존재하는지 체크한다
     * 
     * @param key
     * @return boolean
     */
    public boolean isPresent(Object key) {
        return this.isPresent(key, DEFAULT_REGION);
    }

    /**
     * key 에 해당하고 지역에 속하는 객체가 캐시에 존재하는지 체크한다
     * 
     * @param key
     * @param region
     * @return boolean
     */
    public boolean isPresent(Object key, String region) {
        JCS cache = this.getRegionCache(region);
        return (cache.get(key) != null);
    }

    /**
     * key 에 해당하는 객체를 캐시 디폴트 지역에서 제거한다
     * 
     * @param key
     * @return void
     */
    public void removeCacheObject(Object key) {
        this.removeCacheObject(key, DEFAULT_REGION);
    }

    /**
     * key 에 해당하고 지역에 속하는 객체를 캐시에서 제거한다
     * 
     * @param key
     * @param region
     * @return void
     */
    public void removeCacheObject(Object key, String region) {
        try {
            JCS cache = this.getRegionCache(region);

            cache.remove(key);

        } catch (CacheException e) {
            throw new PosException(e.getMessage(), e);
        }
    }

    /**
     * 캐시 디폴트 지역을 clear시킨다
     * 
     * @return void
     */
    public void clear() {
        this.clear(DEFAULT_REGION);
    }

    /**
     * 지정한 지역(region)을 clear시킨다
     * 
     * @param region
     * @return void
     */
    public void clear(String region) {
        try {
            JCS cache = this.getRegionCache(region);
            cache.clear();
        } catch (CacheException e) {
            throw new PosException(e.getMessage(), e);
        }
    }
}
