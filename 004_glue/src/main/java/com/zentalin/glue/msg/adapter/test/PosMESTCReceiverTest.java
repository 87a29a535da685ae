/*
 * Passes one hard-coded TC string to the inherited receiveTCTest; its first eight characters,
 * RECEIVER, select RECEIVER-service.
 */
package com.zentalin.glue.msg.adapter.test;

public class PosMESTCReceiverTest extends PosMESReceiverTest {
	public static void main(String[] args) 
	{	
		PosMESTCReceiverTest mesReceiverTest = new PosMESTCReceiverTest();
		String enTC1 = "RECEIVERPA" + 
				"0220060822141011PGID00100008  TEST-0001-01SR00001Y000062" + "\uD55C" + "\uAE00" + "\uB3C4 " + "\uB418\uB098?" + "            AA0010010200001        -1.2-009200608221420250523200608221420260524200608221420270525 A -001200522006082220060822";
		
		mesReceiverTest.receiveTCTest(enTC1);
	}


} // End of class
