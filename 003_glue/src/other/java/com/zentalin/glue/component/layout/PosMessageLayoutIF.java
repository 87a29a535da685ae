package com.zentalin.glue.component.layout;

import com.zentalin.glue.component.PosMessageDefinitionException;
import com.zentalin.glue.component.PosMessageParserException;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.msg.PosMessage;
import com.zentalin.glue.msg.PosMessageDefinition;

/**
 * <p>메시지 Layout Component Interface</p>
 * <p>File  : PosMessageLayoutIF.java</p>
 * <p>Comments : Message Layout 기능 Interface</p>
 */
public interface PosMessageLayoutIF {

	/**
	 * Message Object를 String형태의 전문 Layout으로 생성한다.
	 */
	public String makeMessageString(PosMessageDefinition msgAttr, PosMessage sendData);
	
	/**
	 * Message로 부터 Layout 구조의 MAP형태를 가져 온다.
	 */
	public PosMessageDefinition getAttributes(PosContext context) throws PosMessageDefinitionException;
	
    /**
	 * Message로 부터 Layout 구조의 MAP형태를 가져 온다.
	 */
	public PosMessageDefinition getAttributes(String transactionCode) throws PosMessageDefinitionException;
	
	/**
	 * String으로 들어온 Message를 Layout구조의 MAP 형태로 Parsing작업을 수행한다.
	 */
	public PosMessage makeMessageParsing(PosMessageDefinition msgAttr, PosMessage rawMessage) throws PosMessageParserException;
	
	/**
	 * BYTE 또는 String단위로 잘라낼건지를 지정한다.
	 */
	public void setMsgParsingType(String parsingType);
	
}
