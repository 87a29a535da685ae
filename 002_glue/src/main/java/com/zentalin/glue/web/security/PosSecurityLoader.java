package com.zentalin.glue.web.security;

import com.zentalin.glue.cache.PosCacheManagerJCS;
import com.zentalin.glue.context.PosContext;

/**
 * PosUser Loader for Security Context <br>
 * <p>
 *  when User call getUser(userID) , the PosUser Object is loaded by load(userID). <br>
 *  If useCache is "true" , the PosUser Object is looked up in the cache first and loaded only when it is missing. <br>
 *  Loaded User Info is then stored in the cache.
 * 	</p>
 *  @see com.zentalin.glue.web.security.PosUser
 */

public abstract class PosSecurityLoader {
    
    /* default Cache Manager Bean Key */
    public static String CACHE_MANAGER_KEY = "cacheManager";
    
    /* default Cache Region*/
    public static String SECURITY_CACHE_REGION = "_glue_security_region";
    
    /**
     * Fetched once in the constructor and used by both the cache read in getUser and putToCache.
     */
    private PosCacheManagerJCS cacheMgr = null;
    
    /* set "true" if use to cache UserInfo */
    private String useCache = null;
    
    public PosSecurityLoader(){
        // The bean factory must already hold a PosCacheManagerJCS under CACHE_MANAGER_KEY when a
        // subclass is built. Any other bean type fails this cast.
        cacheMgr = (PosCacheManagerJCS) PosContext.getBeanFactory().getBeanObject(CACHE_MANAGER_KEY);
    }
    
    /**
     *  Get PosUser Object for Security Context <br>
     *  <br>
     *  <code>
     *  PosUser user = null;<br>
     *  <br>
     *  if(useCache != null && useCache.equals("true")){<br>
     *  <p> user = (PosUser)cacheMgr.getCacheObject(userID,SECURITY_CACHE_REGION);<br>
     *  <p> if(user == null){<br>
     *  <p> user = load(userID);<br>
     *  <p> putToCache(userID,user);<br>
     *  }}<br>
     *  else{<br>
     *  <p> user = load(userID);<br>
     *  }
     *  </code>
     *  
     *  @param userID
     *  @return the loaded user
     *  @throws Exception
     */
    public PosUser getUser(Object userID) throws Exception {
        PosUser user = null;
        
        // Only the exact string "true" turns caching on. Null, "TRUE" or "yes" all load from the
        // repository on every call.
        if(useCache != null && useCache.equals("true")){
            user = (PosUser)cacheMgr.getCacheObject(userID,SECURITY_CACHE_REGION);
            if(user == null){
                user = load(userID);
                // Entries are keyed by userID in SECURITY_CACHE_REGION, so a later call with an
                // equal ID gets this same object back without calling load.
                putToCache(userID,user);
            }
        }
        else{
            user = load(userID);
        }
        return user;
    }
    
    /**
     * Put the User Object to repository
     * 
     * @param userID
     * @param user
     */
    public void putToCache(Object userID , PosUser user){
        cacheMgr.putCacheObject(userID,user,SECURITY_CACHE_REGION);
    }

    /**
     * Load All User information which assigned in application Set-up Time
     * 
     * @throws Exception
     */
    public abstract boolean load() throws Exception;
    
    /**
     * Loaded User Info from Repository(DB or XML)
     * 
     * @param userID
     * @throws Exception
     */
    protected abstract PosUser load(Object userID) throws Exception;

	/**
	 * Is Cache using
	 */
    public String getUseCache() {
		return useCache;
	}

    /**
     * Set to use Cache
     * 
     * @param usecacheable 
     */
	public void setUseCache(String usecacheable) {
		this.useCache = usecacheable;
	}
    
}
