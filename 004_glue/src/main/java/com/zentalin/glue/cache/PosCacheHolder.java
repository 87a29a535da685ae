package com.zentalin.glue.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * <code>CacheHolder</code>는 <code>PosCacheManager</code>에 의해 등록된 각 캐시 지역<br>
 * (<code>PosCacheManager</code>가 캐시된 설정내용, <code>Bean Federation</code> 설정내용 등) 별로<br>
 * 캐시 및 캐시로더를 보유하고 있습니다.<br>
 */
public class PosCacheHolder {

    private static final PosCacheHolder instance = new PosCacheHolder();

    private Map caches;

    private Map cacheLoaders;

    private PosCacheHolder() {
        caches = new HashMap();
        cacheLoaders = new HashMap();
    }

    public static PosCacheHolder getInstance() {
        return instance;
    }

    /**
     * <code>region</code>에 해당하는 <code>cache</code>를 반환합니다.
     */
    public synchronized Object getCache(String regionName) {
        Object obj = null;

        PosCacheTable table = (PosCacheTable) caches.get(regionName);

        if (table != null) {
            obj = table.getCache();
        }
        return obj;
    }

    /**
     * <code>region</code>에 <code>cache</code>를 설정합니다. <code>cache</code>를 다시 설정함으로써<br> 
     * 캐시된 다른 내용을 초기화 할 수 있습니다.</p>
     */
    public synchronized void putCache(String regionName, Object cache) {

        PosCacheTable table = (PosCacheTable) this.caches.get(regionName);

        if (table != null) {
            table.setCache(cache);
        } else {

            table = new PosCacheTable() {

                Object cachedObject;

                {
                    this.cachedObject = cache;
                }

                public Object getCache() {
                    return this.cachedObject;
                }

                public void setCache(Object cache) {
                    this.cachedObject = cache;
                }

            };

            this.caches.put(regionName, table);
        }
    }

    /**
     * 주어진 이름에 해당하는 캐시로더를 반환합니다.
     * 
     * @return Object
     */
    public Object getCacheLoader(String regionName) {
        return this.cacheLoaders.get(regionName);
    }

    /**
     * 캐시로더를 클래스 이름으로 등록합니다. 이미 등록되어 있으면 무시합니다.
     */
    public void putCacheLoader(Object loader) {
        String regionName = loader.getClass().getName();

        if (this.cacheLoaders.get(regionName) == null) {
            this.cacheLoaders.put(regionName, loader);
        }
    }

    private interface PosCacheTable {

        public Object getCache();

        public void setCache(Object obj);
    }
}
