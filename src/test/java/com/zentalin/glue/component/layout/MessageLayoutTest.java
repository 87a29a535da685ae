/*
 * Parses and builds fixed-length TC strings through the layout files and the message services, and
 * checks each field's converted value in the context. The TC constant is built from one piece per
 * field, so the width of each field can be read off. The tests parse it, build it back from
 * messages, cut it short and give it a bad date.
 */
package com.zentalin.glue.component.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zentalin.glue.PosException;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.msg.MsgTestSupport;
import com.zentalin.glue.msg.PosMESMessageImpl;
import com.zentalin.glue.msg.PosMessage;
import com.zentalin.glue.msg.util.PosMessageUtil;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Fixed-length TCs, the XML layouts (layout/<TCID>-msg.xml) and the parse component. */
public class MessageLayoutTest {

    /**
     * The pieces follow the layout's field order: TC id, send time, sequence number, a blank
     * filler, interface id and a quantity with three implied decimals. Two code/amount pairs
     * follow, the second amount blank, then a memo padded to twelve and a day. The whole TC is 99
     * characters.
     */
    static final String TC = "GLMSG001" + "20261217093015" + "000042" + "            " + "TEST-0001-01"
            + "000012345" + "AB12" + "01050" + "CD34" + "     " + "hello       " + "20261231";

    @Test
    public void parseMessageActivityPutsEveryFieldIntoTheContext() {
        PosContext ctx = new PosContext();
        ctx.put("ReceiveTC", TC);
        ctx = MsgTestSupport.run("GLMSG001-service", ctx);
        assertEquals("GLMSG001", ctx.get("TC_ID"));
        assertEquals(Timestamp.valueOf("2026-12-17 09:30:15"), ctx.get("SEND_DT"));
        assertEquals(new BigDecimal("42"), ctx.get("SEQ_NO"));
        // Fields come back with their blanks trimmed: the filler gives an empty string and the
        // memo gives hello without its padding, while the all-blank amount AMT1 becomes null.
        assertEquals("", ctx.get("FILLER"));
        assertEquals("TEST-0001-01", ctx.get("IF_ID"));
        assertEquals(new BigDecimal("12.345"), ctx.get("QTY"));
        assertEquals("AB12", ctx.get("CODE0"));
        assertEquals(new BigDecimal("10.50"), ctx.get("AMT0"));
        assertNull(ctx.get("AMT1"));
        // CODE collects both code fields into a list, while CODE0 and AMT0 hold the first
        // occurrence by its index.
        assertEquals(Arrays.asList(new String[] {"AB12", "CD34"}), ctx.get("CODE"));
        assertEquals("hello", ctx.get("MEMO"));
        assertEquals(Timestamp.valueOf("2026-12-31 00:00:00"), ctx.get("DAY"));
        assertEquals("GLMSG001", ctx.getMessage().getTCID());
    }

    @Test
    public void aLayoutWithOneAttributeElementParses() {
        PosContext ctx = new PosContext();
        ctx.put("ReceiveTC", "GLONE001hello world  tail");
        // The GLMSG001 service picks the layout by the TC's own leading id, so it also parses this
        // GLONE001 TC. TEXT keeps that id and stops before the tail.
        assertEquals("GLONE001hello world", MsgTestSupport.run("GLMSG001-service", ctx).get("TEXT"));
    }

    @Test
    public void theSampleReceiverTcOfTheMainsParses() {
        PosContext ctx = new PosContext();
        ctx.put("ReceiveTC", "RECEIVERPA0220060822141011PGID00100008  TEST-0001-01SR00001Y000062");
        ctx = MsgTestSupport.run("RECEIVER-service", ctx);
        assertEquals(new BigDecimal("2"), ctx.get("SEQ_NO"));
        assertEquals(Timestamp.valueOf("2006-08-22 14:10:11"), ctx.get("SEND_DT"));
        assertEquals("TEST-0001-01", ctx.get("IF_ID"));
    }

    @Test
    public void aTcShorterThanItsLayoutAndABadDateFail() {
        // The last 8 of the 99 characters are the day, so 90 characters cut into the memo. Keeping
        // 91 and adding eight digits keeps the full length but gives month 13.
        assertParseFails(TC.substring(0, 90));
        assertParseFails(TC.substring(0, 91) + "20261399");
    }

    private void assertParseFails(String tc) {
        PosContext ctx = new PosContext();
        ctx.put("ReceiveTC", tc);
        try {
            MsgTestSupport.run("GLMSG001-service", ctx);
            fail("parsed " + tc);
        } catch (PosException expected) {
        }
    }

    @Test
    public void createMessageBuildsTheTcOfEachMessageUnderItsTcid() {
        PosContext ctx = new PosContext();
        ctx.put("outMsg", new PosMessage[] {MsgTestSupport.glmsg("TEST-0001-01", "hello"),
                MsgTestSupport.glmsg("TEST-0001-01", "a memo longer than twelve")});
        Map created = (Map) MsgTestSupport.run("msgtest-create-service", ctx).get("created");
        List tcs = (List) created.get("GLMSG001");
        assertEquals(TC, tcs.get(0));
        // The second memo is longer than twelve, so it is cut to the field's width and only that
        // piece of the TC differs.
        assertEquals(TC.replace("hello       ", "a memo longe"), tcs.get(1));
        // A negative number pads its zeros after the minus sign, also when it lies between -1 and 0.
        assertEquals("-000.5", PosMessageUtil.getStringFromNumber(new BigDecimal("-0.5"), 6, 0));
    }

    @Test
    public void parseMessageComponentReplacesTheContextMessage() {
        PosContext ctx = new PosContext();
        PosMessage raw = new PosMESMessageImpl();
        raw.setTC(TC);
        ctx.setMessage(raw);
        // The service parses the message already on the context and sets the parsed message in its
        // place. Fields are read from that message, and QTY is not copied into the context.
        ctx = MsgTestSupport.run("msgtest-reuse-parse-service", ctx);
        assertEquals(new BigDecimal("12.345"), ctx.getMessage().get("QTY"));
        assertTrue(ctx.get("QTY") == null);
    }
}
