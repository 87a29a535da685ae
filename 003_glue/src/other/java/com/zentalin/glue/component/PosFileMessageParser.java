package com.zentalin.glue.component;

import com.zentalin.glue.component.layout.PosMessageLayoutIF;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.msg.PosMessage;
import com.zentalin.glue.msg.PosMessageDefinition;
import com.zentalin.glue.msg.util.PosMessageUtil;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

/**
 * Posdata Glue Message Parser
 * 
 */
public class PosFileMessageParser extends PosComponentImpl {
	
	private static PosFileMessageParser instance = new PosFileMessageParser();
	
	private PosLog log;
	
	public static PosFileMessageParser getInstance() {
		
		return instance;
	}
	
	public PosFileMessageParser() {
		log = PosLogFactory.getLogger(PosFileMessageParser.class);
	}
	
	/** 
	 * Posdata Message Processing 로직
	 */
	public PosContext doProcess(PosContext ctx) {

		// Any failure is logged and reaches the caller.
		try {
			return parseFileMessage(ctx);
		} catch (Exception e) {
			log.logError( "Parse File Message Exception - "+e.getMessage() );
			throw e;
		}
	}
	
	/**
	 * 전문 화일로 만들어진 화일의 파싱 메소드
	 * @param ctx Context
	 * @return 파싱한 전문 데이터를 가진 Context
	 */
	public PosContext parseFileMessage(PosContext ctx) throws PosMessageParserException {
		if (log.isDebugEnabled()) log.logDebug("parseFileMessage method is called.");
		
		try {
			PosContext parseContext;
			
			//XML 문서로 화일 전문을 파싱
			if (log.isDebugEnabled()) log.logDebug("XML parseFileMessage method is called.");
				
			// 전문 화일을 읽어서 메시지 미들웨어 전문 객체로 변환
			parseContext = PosMessageUtil.readFile(ctx);
			// The rest of the parse works on the context returned by readFile, not on ctx.
			PosMessage[] msg = parseContext.getMessages();
				
			// 메시지 Layout 객체
			PosMessageLayoutIF layout = getMessageLayoutImpl(parseContext);

			// The first 8 bytes of the first message's TC become its TCID. That message is set as
			// the context's single message before getAttributes reads the context. A file with no
			// messages throws here, and the error is wrapped as a parser exception.
			msg[0].setTCID(PosMessageUtil.substringByte(msg[0].getTC(),0,8));
			parseContext.setMessage(msg[0]);
				
			// 메시지 Parsing 
			layout.setMsgParsingType(PosContext.getGlueProperty(MESSAGE_PARSING_TYPE));
				
			PosMessageDefinition msgDef = layout.getAttributes(parseContext);
				
			// Every message, the first included, is parsed with the one definition and replaced in
			// the array.
			for(int i=0; i<msg.length; i++) {
				msg[i] = layout.makeMessageParsing(msgDef, msg[i]);
			}
				
			if(log.isDebugEnabled()) log.logDebug("XML File Message parsing is ok.");
				
			parseContext.setMessages(msg);
				
			return parseContext;
				
		} catch (PosMessageParserException pe) {
			// 이미 전문 파싱 예외의 경우는 그대로 예외처리를 재전달한다.
			throw pe;
		} catch (Exception e) {
			// 전문 화일 파싱 예외 처리
			throw new PosMessageParserException("File Message Parsing Error!! - "+e.getMessage(), e);
		}
	}
}
