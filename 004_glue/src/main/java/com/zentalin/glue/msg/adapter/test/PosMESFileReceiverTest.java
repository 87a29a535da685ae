/*
 * Runs the inherited file-based receive test on the file named by receiver.file, or on a default
 * path.
 */
package com.zentalin.glue.msg.adapter.test;

public class PosMESFileReceiverTest extends PosMESReceiverTest {
	public static void main(String[] args) 
	{	
		PosMESFileReceiverTest mesReceiverFileTest = new PosMESFileReceiverTest();
		String fileName = System.getProperty("receiver.file", "C:\\EAI2\\posco\\filein\\filemsg\\RECEIVE2.txt");
		mesReceiverFileTest.receiveFileTCTest(fileName);
		
	}

}
