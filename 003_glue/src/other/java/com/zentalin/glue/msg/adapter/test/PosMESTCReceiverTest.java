/*
 * Feeds one hard-coded TC string, built by joining fixed-width fields, through the TC receive
 * test; its first eight characters become the TC ID and the service name.
 */
package com.zentalin.glue.msg.adapter.test;

public class PosMESTCReceiverTest extends PosMESReceiverTest {

	public static void main(String[] args) {
		PosMESTCReceiverTest test = new PosMESTCReceiverTest();
		
		String tc =
			"RECEIVERPA" +
			"0220060822141011" +
			"PGID" +
			"0010000" +
			"8  " +
			"TEST-0001-01" +
			"SR00001" +
			"Y" + 
			"000062"+
			"한글도 되나?            " + //세션ID
			"AA" +
			"001001020" +
			"0001        " + //프로그램id
			"-1.2" +
			"-00" +
			"920060822" +
			"1420" +
			"250523" +
			"20060822" +
			"142026" +
			"0524" +
			"20060822" +
			"142027" +
			"0525" +
			" A" +
			" -001" +
			"200" +
			"522006" +
			"0822" +
			"20060822";
		 
		test.receiveTCTest(tc);
	}
	
}
