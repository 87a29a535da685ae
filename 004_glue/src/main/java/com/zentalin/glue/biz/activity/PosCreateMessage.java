/*
 * Formats messages held in the context into strings with a layout bean and stores them in a map
 * keyed by TC ID. The message-key property selects the context value, which may be a single
 * PosMessage, an array of them or a List of them. For each message, formatMessage looks up the
 * layout bean named by the layout property. The map is put into the context under resultkey.
 */
package com.zentalin.glue.biz.activity;

import com.zentalin.glue.PosException;
import com.zentalin.glue.component.layout.PosMessageLayoutIF;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.msg.PosMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * PosCreateMessage
 * 
 */
public class PosCreateMessage extends PosActivity {

	/**
	 * runActivity
	 * runActivity Implementation
	 * @param ctx PosContext
	 * @return String
	 */
	@SuppressWarnings("unchecked")
	public String runActivity(PosContext ctx) {
		
		String messageKey = getProperty("message-key");
		PosMessage msg = null;
		ArrayList formattedMessageList = new ArrayList();
		List messageList = null;
		HashMap resultMap = new HashMap();
		
		// When message-key is absent, an empty map is still stored under resultkey; a non-null
		// value of any other type also leaves the map empty.
		if (messageKey != null) {
			Object tmpObj = ctx.get(messageKey);
			// 1. singlie Message
			if (tmpObj instanceof PosMessage) {
				msg = (PosMessage)tmpObj;
				formattedMessageList.add(formatMessage(msg));
				resultMap.put(msg.getTCID(), formattedMessageList);
			// 2. single & array Messages
			} else if (tmpObj instanceof PosMessage[]) {
				PosMessage[] msgs = (PosMessage[]) tmpObj;
				for (int i=0; i<msgs.length; i++) {
					formattedMessageList.add(formatMessage(msgs[i]));					
				}
				// An empty array is rejected. All messages are filed under the first one's TC ID.
				if (formattedMessageList.size() == 0) {
					throw new PosException("Create Message [" + 
							messageKey + "] size is 0!!");
				}
				// Only one map entry is created: every formatted string is filed under the first
				// message's TC ID.
				resultMap.put(msgs[0].getTCID(), formattedMessageList);
			// 3. list of Messages
			} else if (tmpObj instanceof List) {
				messageList = (List) tmpObj;
				for (int i=0; i<messageList.size(); i++) {
					// Each List element is cast to PosMessage, so an element of another type
					// causes a ClassCastException.
					formattedMessageList.add(
							formatMessage((PosMessage)messageList.get(i)));
				}
				if (formattedMessageList.size() == 0) {
					throw new PosException("Create Message [" + 
							messageKey + "] size is 0!!");
				} else {
					resultMap.put(
							((PosMessage)messageList.get(0)).getTCID(), formattedMessageList);
				}
			// 4. No Message
			} else if (tmpObj == null) {
				throw new PosException
				("There is no messages in Context where message-key is [" + 
						messageKey + "]!!");
			}
		}
		ctx.put(getProperty("resultkey"), resultMap);
		return "success";
	}
	
	private String formatMessage(PosMessage msg) {
		
		// The layout bean is fetched for each message; its attributes are looked up by that
		// message's own TC ID and passed, with the message, to makeMessageString.
		String layout = getProperty("layout");
		PosMessageLayoutIF layoutIF =
			(PosMessageLayoutIF) PosContext.getBeanFactory().getBeanObject(layout);
		
		return layoutIF.makeMessageString(
				layoutIF.getAttributes(msg.getTCID()), msg);		
	}
	
}
