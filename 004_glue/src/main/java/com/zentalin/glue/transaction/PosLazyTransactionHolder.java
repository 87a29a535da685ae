/*
 * Keeps, per thread, the list of transaction managers whose completion is deferred. register
 * appends, duplicates included. get returns null if nothing was registered, and clear drops the
 * list.
 */
package com.zentalin.glue.transaction;

import java.util.ArrayList;
import java.util.List;

public abstract class PosLazyTransactionHolder {
	
	private static final ThreadLocal holder = new ThreadLocal();
	
	public static void register(PosTransactionManager transactionManager){
		List list = (List) holder.get();
		
		if (list == null) {
			list = new ArrayList();
			
			holder.set(list);
		}
		
		list.add(transactionManager);
	}
	
	public static PosLazyTransactionManager[] get() {
		List list = (List) holder.get();
		
		if (list == null) return null;
		
		// Every registered manager must implement PosLazyTransactionManager, or this toArray
		// throws ArrayStoreException.
		return (PosLazyTransactionManager[]) list.toArray(new PosLazyTransactionManager[list.size()]);
	}
	
	public static void clear() {
		holder.set(null);
	}
}
