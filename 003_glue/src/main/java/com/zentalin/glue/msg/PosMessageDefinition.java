package com.zentalin.glue.msg;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

/**
 * Ordered list of attribute maps that describe one message layout.
 */
public class PosMessageDefinition implements Serializable
{
	private String msgId;
	private ArrayList attributes;
	private int length;
	
	/**
	 * Returns the msgId.
	 * @return String
	 */
	public String getMsgId() {
		return this.msgId;
	}

	/**
	 * Sets the msgId.
	 * @param msgId The msgId to set
	 */
	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	/**
	 * Returns the attributes.
	 * @return ArrayList
	 */
	public ArrayList getAttributes() {
		return this.attributes;
	}

	/**
	 * Sets the attributes.
	 * @param attributes The attributes to set
	 */
	public void setAttributes(ArrayList attributes) {
		this.attributes = attributes;
		// length is cached from the list size, and getGroupAttrs uses it as its scan bound.
		// Calling setLength afterwards changes that bound.
		this.length = attributes.size();
	}

	/**
	 * 현재 ID 순번의 attr을 리턴한다.
	 * 
	 * @param i 0부터 시작
	 */
	public PosMessageAttributeDefinition getAttribute( int i ) {
		// A new object is built on each call, so changing it does not write back to the list.
		return new PosMessageAttributeDefinition(( Map )this.attributes.get(i));
	}
	
	/**
	 * 그룹코드에 상응하는 그룹요소들을 리턴한다. 
	 * 
	 * @param groupIndex 찾고자하는 그룹 코드의 index
	 */
	public ArrayList getGroupAttrs( int groupIndex ) {
		PosMessageAttributeDefinition attr = new PosMessageAttributeDefinition(( Map )this.attributes.get(groupIndex));
		ArrayList groupAttrs = new ArrayList();
		
		// 찾고자하는 코드가 group 형태가 아닐 경우 빈 리스트를 리턴한다.
		if( !attr.getType().equals("G") ) {
			return groupAttrs;
		}
		
		// 그 다음 요소부터  그룹 요소를 해당하는 group의 반복될 요소이다.
		int idx = 0;
		// Example: types G, GE, GE, F, GE at indexes 0 to 4; getGroupAttrs(0) returns indexes 1
		// and 2 only.
		for( int i=groupIndex+1; i<this.length; i++ ) {
			PosMessageAttributeDefinition groupAttr = new PosMessageAttributeDefinition(( Map )this.attributes.get(i));
			if( !groupAttr.getType().equals("GE") ) {
				break;
			}
			else {
				groupAttrs.add( idx++, groupAttr );
			}
		}
		
		return groupAttrs;
	}
	
	/**
	 * @return attribute 개수
	 */
	public int getLength() {
		return length;
	}

	/**
	 * @param i attribute 개수
	 */
	public void setLength(int i) {
		length = i;
	}

}
