/*
 * Sends messages through PosUCubeAdapter and checks, via MsgRecorder, that a service on the
 * receiving side ran with the values that were sent. The class setup prepares a fresh endpoint and
 * config path, then initializes a PosUcubeReceiver before any test sends; the settings are cleared
 * afterwards. Each test builds its message with withTc, so the TC string is filled from the
 * "layout" bean before sending. A third test expects an unknown interface id to fail with
 * PosMessageSenderException.
 */
package com.zentalin.glue.msg.adapter.ucube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zentalin.glue.component.PosMessageSenderException;
import com.zentalin.glue.component.layout.PosMessageLayoutIF;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.msg.MsgRecorder;
import com.zentalin.glue.msg.MsgTestSupport;
import com.zentalin.glue.msg.PosMessage;
import com.zentalin.glue.msg.util.PosMessageUtil;

import java.math.BigDecimal;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** u-CUBE on the 003 side, PosUCubeAdapter -> PosUCubeSender -> EAI -> PosUcubeReceiver. */
public class UCubeMessagingTest {

    @BeforeClass
    public static void startReceiver() throws Exception {
        MsgTestSupport.freshMesEndpoint();
        MsgTestSupport.useConfigPath();
        // The receiver is initialized once for all tests, and the sends below rely on it being up
        // to produce any records.
        new PosUcubeReceiver().initialize();
    }

    @AfterClass
    public static void clear() {
        MsgTestSupport.clearSettings();
    }

    /**
     * Renders the message's TC from the shared layout bean. The attributes for the message's TCID
     * feed makeMessageString, and the result is stored back on the same message, which is returned
     * so the call can be chained.
     */
    private static PosMessage withTc(PosMessage m) {
        PosMessageLayoutIF layout = (PosMessageLayoutIF) PosContext.getBeanFactory().getBeanObject("layout");
        m.setTC(layout.makeMessageString(layout.getAttributes(m.getTCID()), m));
        return m;
    }

    @Test
    public void aTcSentOverUCubeRunsTheServiceOfItsTcid() throws Exception {
        PosContext ctx = new PosContext();
        ctx.setMessage(withTc(MsgTestSupport.glmsg("TEST-0001-01", "ucube-tc-1")));
        new PosUCubeAdapter().sendMessage(ctx);
        // Waits up to 10 seconds for a record whose MEMO is "ucube-tc-1"; null means no service
        // ran in time. SEQ_NO is compared as a BigDecimal, so scale counts: new BigDecimal("42")
        // is not equal to new BigDecimal("42.0").
        PosContext received = MsgRecorder.await("MEMO", "ucube-tc-1", 10000);
        assertNotNull("no service ran for the sent TC", received);
        assertEquals(new BigDecimal("42"), received.get("SEQ_NO"));
    }

    @Test
    public void aMessageFileSentOverUCubeRunsTheServiceOfItsFirstTcid() throws Exception {
        PosContext ctx = new PosContext();
        ctx.setMessages(new PosMessage[] {withTc(MsgTestSupport.glfil("ucube-file-1", "1.5"))});
        // The context's messages are made into a file first, and sendFileMessage follows that
        // step.
        PosMessageUtil.createFile(ctx);
        new PosUCubeAdapter().sendFileMessage(ctx);
        PosContext received = MsgRecorder.await("MEMO", "ucube-file-1", 10000);
        assertNotNull("no service ran for the sent file", received);
        // QTY is read from the first message of the received context; the sent file held one
        // message with "1.5".
        assertEquals(new BigDecimal("1.5"), received.getMessages()[0].get("QTY"));
    }

    @Test
    public void aWrongInterfaceIdIsReportedAsSuch() {
        PosContext ctx = new PosContext();
        ctx.setMessage(withTc(MsgTestSupport.glmsg("NOWHERE-0001", "ucube-tc-2")));
        try {
            new PosUCubeAdapter().sendMessage(ctx);
            fail("sent to an unknown interface id");
        } catch (PosMessageSenderException expected) {
            // Only the exception text is checked, so a PosMessageSenderException that lacks
            // "Invalied Interface ID" still fails the assertion.
            assertTrue(expected.getMessage(), expected.getMessage().indexOf("Invalied Interface ID") >= 0);
        }
    }
}
