/*
 * Sends messages with the program's own send services and waits for them to come back through a
 * PosMESReceiver that is started once for the class on a fresh free port and temp folder. The
 * receiver runs the service its TCID names, and that service records its context in MsgRecorder.
 * Each test waits up to ten seconds for the context whose MEMO matches the one it sent, so tests
 * do not take each other's messages. The failure cases expect PosException from the send or parse
 * services.
 */
package com.zentalin.glue.msg.adapter.tifosi.mes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zentalin.glue.PosException;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.msg.MsgRecorder;
import com.zentalin.glue.msg.MsgTestSupport;
import com.zentalin.glue.msg.PosMessage;

import java.io.File;
import java.math.BigDecimal;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 3-5: TCs and message files built and sent by the program (components through
 * PosReuseActivity, bean msgAdapter = PosMESAdapter, PosMESSender) arrive at the program's
 * PosMESReceiver (as PosPreLoader starts it) and run the service their TCID names.
 */
public class MesMessagingTest {

    @BeforeClass
    public static void startReceiver() throws Exception {
        // The port and folder properties must be set before initialize reads them.
        MsgTestSupport.freshMesEndpoint();
        MsgTestSupport.useConfigPath();
        new PosMESReceiver().initialize();
    }

    @AfterClass
    public static void clear() {
        MsgTestSupport.clearSettings();
    }

    @Test
    public void aTcSentByTheProgramRunsTheServiceOfItsTcid() throws Exception {
        PosContext ctx = new PosContext();
        ctx.put("outMsg", MsgTestSupport.glmsg("TEST-0001-01", "mes-tc-1"));
        MsgTestSupport.run("msgtest-send-service", ctx);
        // await matches MEMO on the context itself or on its first message.
        PosContext received = MsgRecorder.await("MEMO", "mes-tc-1", 10000);
        assertNotNull("no service ran for the sent TC", received);
        // The values come back shortened: the QTY sent as 12.3456 is 12.345, and the CODE element
        // "CD345" arrives as CODE1 "CD34".
        assertEquals(new BigDecimal("12.345"), received.get("QTY"));
        assertEquals("CD34", received.get("CODE1"));
    }

    @Test
    public void aMessageFileSentByTheProgramRunsTheServiceOfItsFirstTcid() throws Exception {
        PosContext ctx = new PosContext();
        // Two GLFIL001 lines make up one message file.
        ctx.put("outMsgs", new PosMessage[] {MsgTestSupport.glfil("mes-file-1", "12.5"),
                MsgTestSupport.glfil("mes-file-2", "-3")});
        ctx = MsgTestSupport.run("msgtest-file-send-service", ctx);
        File created = new File(ctx.getMessagesFileName());
        // The file is written under CONFIG_PATH in GLUEFileMsg and named after the lines' TCID.
        assertEquals(new File(PosContext.getConfigPath(), "GLUEFileMsg/GLFIL001.txt").getAbsoluteFile(), created.getAbsoluteFile());

        // Only the first line's MEMO is matched, so the wait uses "mes-file-1".
        PosContext received = MsgRecorder.await("MEMO", "mes-file-1", 10000);
        assertNotNull("no service ran for the sent file", received);
        PosMessage[] lines = received.getMessages();
        assertEquals(2, lines.length);
        assertEquals(new BigDecimal("12.5"), lines[0].get("QTY"));
        assertEquals("mes-file-2", lines[1].get("MEMO"));
        // The "-3" sent comes back as -3.0.
        assertEquals(new BigDecimal("-3.0"), lines[1].get("QTY"));
        // The receiver works on its own copy in a "received" folder.
        assertTrue(received.getMessagesFileName().endsWith("received" + File.separator + "GLFIL001.txt"));
    }

    @Test
    public void aMessageFileThatCannotBeReadFailsTheParseAndTheSend() {
        // Both the parse service and the file-only send service need the named file, so each must
        // fail when it is missing.
        String[] services = {"GLFIL001-service", "msgtest-file-only-send-service"};
        for (int i = 0; i < services.length; i++) {
            PosContext ctx = new PosContext();
            ctx.setMessagesFileName(new File("target/no-such-message-file.txt").getAbsolutePath());
            try {
                MsgTestSupport.run(services[i], ctx);
                fail(services[i] + " went on without its file");
            } catch (PosException expected) {
            }
        }
    }

    @Test
    public void aTcForAnInterfaceIdTheSenderConfigDoesNotNameFails() {
        PosContext ctx = new PosContext();
        // The sender config names no such interface id, so the send reports "Return Code : -1" in
        // its exception.
        ctx.put("outMsg", MsgTestSupport.glmsg("NOWHERE-0001", "mes-tc-2"));
        try {
            MsgTestSupport.run("msgtest-send-service", ctx);
            fail("sent to an unknown interface id");
        } catch (PosException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().indexOf("Return Code : -1") >= 0);
        }
    }
}
