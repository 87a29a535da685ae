/*
 * Prints each TC the adapter delivers and counts the calls, returning 0 for every message.
 */
package com.zentalin.glue.msg.adapter;

import com.valtavik.tifosi.common.IAdapterDataListener;

class TCUAPListener implements IAdapterDataListener {
	int count = 0;
	public int onData(String ifd, String TC, int returnCode) {
     	System.out.println("TC:: " + TC);
     	count++;
     	
		return 0;
	}
}
