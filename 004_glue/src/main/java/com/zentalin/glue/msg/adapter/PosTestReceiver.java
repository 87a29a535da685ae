/*
 * Starts an external receive adapter whose registered listener prints each incoming TC, reading
 * its configuration path from the receiver.config system property or a fixed default.
 */
package com.zentalin.glue.msg.adapter;

import com.valtavik.tifosi.receive.TCReceiveExternal;

public class PosTestReceiver {
	public static void main(String[] args) 
	{
		try {
		TCReceiveExternal adapter = new TCReceiveExternal();		
		adapter.registerDataListener( new TCUAPListener());	
		
	
		int nRetCode = adapter.initialize(System.getProperty("receiver.config", "C:\\EAI2\\posco\\config\\cfg\\HMI_TEST_TR01.xml"));
		// A negative return code ends the process with that same code as exit status.
		if (nRetCode < 0) {			
  		  	System.out.println("Adapter initialization failed. Return Code : " + nRetCode);
  		    System.exit(nRetCode);   	
   		}
  			
  		System.out.println("Adapter initialized successfully.");
		} 
		catch(Exception e) {
			e.printStackTrace();
		} 
		
		
	}
}
