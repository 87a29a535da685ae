/*
 * Applies a cache event received from another node to every cache manager bean in this
 * application. The constructor collects those beans by type from the Spring factory wrapped by
 * PosContext's bean factory. The context must therefore be ready before construction and hold at
 * least one such bean. processCacheEvent then removes the event's key from the event's region in
 * each manager.
 */
package com.zentalin.glue.cache.remote;

import com.zentalin.glue.PosException;
import com.zentalin.glue.bean.PosBeanFactoryImpl;
import com.zentalin.glue.cache.PosCacheManager;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

import org.springframework.beans.factory.ListableBeanFactory;

public class PosCacheEventProcessor {

	protected PosLog log = PosLogFactory.getLogger(this.getClass());

	private PosCacheManager[] cacheManagers;

	private int cacheManagerCount;

	/**
	 * Shared across instances and filled on first use with the PosCacheManager class loaded by
	 * name.
	 */
	static Class cacheManagerClass;

	public PosCacheEventProcessor() {
		findCacheManagers();
	}

	/**
	 * Collects all PosCacheManager beans from the bean factory.
	 */
	private void findCacheManagers() {
		PosBeanFactoryImpl beanFactory = (PosBeanFactoryImpl) PosContext
				.getBeanFactory();

		ListableBeanFactory lbf = beanFactory.getWrappedBeanFactory();

		Class cls;
		if ((cls = cacheManagerClass) == null) {
			try {
				cls = Class.forName("com.zentalin.glue.cache.PosCacheManager");
			} catch (ClassNotFoundException classnotfoundexception) {
				throw new NoClassDefFoundError(classnotfoundexception
						.getMessage());
			}
			cacheManagerClass = cls;
		}

		String[] names = lbf.getBeanNamesForType(cls);

		int length = names.length;

		if (length == 0) {
			throw new PosException(
					"Cannot find CacheManager bean in context xml file");
		}

		cacheManagerCount = length;

		cacheManagers = new PosCacheManager[cacheManagerCount];

		for (int i = 0; i < cacheManagerCount; i++) {
			cacheManagers[i] = (PosCacheManager) beanFactory
					.getBeanObject(names[i]);

			log.logInfo("Cache Manager is registered {bean name:" + names[i]
					+ ",class:" + cacheManagers[i].getClass().getName());
		}
	}

	/**
	 * 
	 * @param event
	 * @return
	 */
	public String processCacheEvent(PosCacheEvent event) {

		// Returned unchanged; failures reach the caller only as exceptions.
		String result = "successfully processed";

		log.logInfo("Requested cache event:" + event);

		// eviction event
		for (int i = 0; i < cacheManagerCount; i++) {
			// A remote-aware manager removes only its local copy, since calling its
			// removeCacheObject would send the event on to the peers again.
			if (cacheManagers[i] instanceof PosRemoteCacheManagerJCS) {
				((PosRemoteCacheManagerJCS) cacheManagers[i]).removeLocalCacheObject(event.getCacheKey(), event
						.getRegionName());
			} else {
				cacheManagers[i].removeCacheObject(event.getCacheKey(), event
						.getRegionName());
			}
		}
		return result;
	}
}
