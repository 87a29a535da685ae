/*
 * Runs the file receive test once against one fixed local message file path.
 */
package com.zentalin.glue.msg.adapter.test;

public class PosMESFileReceiverTest extends PosMESReceiverTest {

	public static void main(String[] args) {
		PosMESFileReceiverTest test = new PosMESFileReceiverTest();
		test.receiveFileTCTest("C:\\EAI2\\posco\\filein\\filemsg\\RECEIVE2.txt");
	}
	
}
