package com.zentalin.glue.biz.activity;

import com.zentalin.glue.component.PosMessageParserException;
import com.zentalin.glue.component.layout.PosMessageLayoutIF;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.msg.PosMESMessageImpl;
import com.zentalin.glue.msg.PosMessage;

/**
 * PosActivity의 하부클래스로 Message에 대한 Parsing을 수행하여 MessageObject을 구성하기 위해 활용된다.
 * MESSAGE LAYOUT 형식에 따라 DATA가 형식화되어 보내지고 받아진다. 이를 위해 PosMessageLayoutIF의 구현객체를
 * 활용하게 된다. PosParseMessage로 생성된
 * MessageObject는 Context에 업데이트되어 응용에서 활용할 수 있도록 한다.
 * 
 * 
 * @see PosActivity
 * 
 */
public class PosParseMessage extends PosActivity {
	/**
	 * Defaults to "byte". It is read once per instance, so a later change of msg.parsing.type does
	 * not affect instances already built.
	 */
	private String parsingType = "byte";

	/**
	 * Parsing Type을 결정한다. "msg.parsing.type"예약된 속성을 가지고 있다.
	 */
	public PosParseMessage() {
		String type = PosContext.getGlueProperty("msg.parsing.type");
		if (type != null) {
			this.parsingType = type;
		}
	}

	/**
	 * Context에 있는 Message에 대하여 tag를 기반으로 하여 Parsing을 수행한다. Parsing된 결과는
	 * Message로서 객체화하고, 기존 Context내에 Message의 Tag(Field들)에 대한 정보를 업데이트한다.
	 * 
	 * @param context
	 *            Message를 수신받아 Parsing을 위한 Context이다.
	 */
	public String runActivity(PosContext context) {
		// A message that is not a PosMESMessageImpl throws ClassCastException here.
		PosMessage msg = (PosMESMessageImpl) context.getMessage();
		String tc = null;

		// Context에 Message가 없으면 "ReceiveTC" Key로 저장된 수신 문자열을 사용한다.
		if (msg == null) {
			// The value under "ReceiveTC" must be a String. If it is missing, parsing fails with
			// PosMessageParserException.
			tc = (String) context.get("ReceiveTC");
		} else {
			tc = msg.getTC();
		}

		PosMessage posMsg = parseTCString(tc);

		// Parsed fields overwrite context entries with the same names, and the context message is
		// then replaced by the parsed one.
		context.putAll(posMsg.getAttributes());
		context.setMessage(posMsg);

		return "success";
	}

	/**
	 * 실제 Parsing수행을 위해 호출되는 method이며,
	 * 전체 logic이 구성되어 있다. PosMessageLayoutIF의 구현객체를 "layout" Property에 따라 동적으로 가져온다.
	 * 
	 * @param msg
	 *            Parsing을 위한 Message를 String형식으로 받는다.
	 * @return Parse된 PosMessage Object를 Return한다.
	 */
	public PosMessage parseTCString(String msg) {
		if (logger.isDebugEnabled()) {
			logger.logDebug("Message Parsing starts...");
		}

		String layout = getProperty("layout");
		PosMessageLayoutIF parser = (PosMessageLayoutIF) PosContext.getBeanFactory().getBeanObject(layout);

		// The layout bean is looked up and configured before the null check, so a bad layout name
		// fails first.
		parser.setMsgParsingType(parsingType);

		PosMessage tcBean = new PosMESMessageImpl();

		if (msg == null) {
			throw new PosMessageParserException("The TC is null !!");
		}

		tcBean.setTC(msg);
		// The TCID is the first 8 characters. For example, "ABCD1234rest" gives "ABCD1234". A TC
		// shorter than 8 characters throws StringIndexOutOfBoundsException.
		tcBean.setTCID(msg.substring(0, 8));
		// The layout attributes are chosen by the extracted TCID.
		tcBean = parser.makeMessageParsing(parser.getAttributes(tcBean.getTCID()), tcBean);

		if (logger.isDebugEnabled()) {
			logger.logDebug("Message Parsing is completed...");
		}

		return tcBean;
	}
}
