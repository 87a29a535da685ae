/*
 * Parses a received message into a PosMESMessageImpl and publishes its attributes into the
 * context. The raw TC string is taken from the context's current message or, when there is none,
 * from the ReceiveTC entry. Its leading characters form the TCID, which selects field attributes
 * from a layout bean, and that layout then parses the message.
 */
package com.zentalin.glue.biz.activity;

import com.zentalin.glue.component.PosMessageParserException;
import com.zentalin.glue.component.layout.PosMessageLayoutIF;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.msg.PosMESMessageImpl;
import com.zentalin.glue.msg.PosMessage;

public class PosParseMessage extends PosActivity
{

    private String messageParsingType;

    /**
     * The parsing type defaults to "byte" and is replaced by the glue property msg.parsing.type
     * when set. It is handed to the layout bean before every parse.
     */
    public PosParseMessage() {
		messageParsingType = "byte";
        String parsingType = PosContext.getGlueProperty("msg.parsing.type");
        if (parsingType != null)
		    messageParsingType = parsingType;
    }

	public String runActivity(PosContext ctx) {
        PosMessage msg = ctx.getMessage(); /* Message 수신 */
        String tc = null;
        if(msg == null)
        {
            tc = (String)ctx.get(PosServiceParamIF.RECEIVE_TC); /* 수신 전문 */
        }
        else
        {
            tc = msg.getTC();
        }
        msg = parseMessage(tc);

        // The parsed attributes become plain context entries, and the parsed message replaces the
        // one the TC was read from.
        ctx.putAll(msg.getAttributes());
        ctx.setMessage(msg);

        return "success";
	}

    private PosMessage parseMessage(String tc)
    {
        if(logger.isDebugEnabled())
            logger.logDebug("Message Parsing starts...");

        String layout = this.getProperty(PosServiceParamIF.LAYOUT);
        String tcIdLength = this.getProperty(PosServiceParamIF.TCID_LENGTH);
        // TCID length defaults to 8 characters; a TC shorter than the length used makes substring
        // throw StringIndexOutOfBoundsException.
        int idLength = 8;
        if(tcIdLength != null)
        {
            idLength = Integer.parseInt(tcIdLength);
        }
        PosMessageLayoutIF layoutObject = (PosMessageLayoutIF)PosContext.getBeanFactory().getBeanObject(layout);

        layoutObject.setMsgParsingType(messageParsingType);

        PosMessage msgObject = new PosMESMessageImpl();

        if(tc != null)
        {
            msgObject.setTC(tc);
        }
        else
        {
            throw new PosMessageParserException("The TC is null !!");
        }

        msgObject.setTCID(tc.substring(0, idLength));
        msgObject = layoutObject.makeMessageParsing(layoutObject.getAttributes(msgObject.getTCID()), msgObject);

        if(logger.isDebugEnabled())
            logger.logDebug("Message Parsing is completed...");

        return msgObject;
    }
}
