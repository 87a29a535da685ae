/*
 * Declares how a message layout finds a message definition by context or TC ID, renders a message
 * to fixed-layout text from that definition, and parses such text back into a message.
 */
package com.zentalin.glue.component.layout;

import com.zentalin.glue.component.PosMessageDefinitionException;
import com.zentalin.glue.component.PosMessageParserException;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.msg.PosMessage;
import com.zentalin.glue.msg.PosMessageDefinition;

public interface PosMessageLayoutIF {
	/**
	 * Count of leading characters that the implementation's extractTC keeps from a TC ID.
	 */
	static final int TC_LENGTH = 8;
	
	String makeMessageString( PosMessageDefinition msgDefinition, PosMessage posMsg );
	PosMessageDefinition getAttributes(PosContext posCtx)	throws PosMessageDefinitionException;
	PosMessageDefinition getAttributes(String tcID) throws PosMessageDefinitionException;
	PosMessage makeMessageParsing( PosMessageDefinition msgDefinition, PosMessage posMsg ) throws PosMessageParserException;
	void setMsgParsingType(String msgParsingType);
}
