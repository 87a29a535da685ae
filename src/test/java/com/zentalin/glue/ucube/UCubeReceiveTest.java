/*
 * Starts the web server and a u-CUBE receiver once per class, on a free port. The file receiver
 * watches a temporary directory, which is named in a properties file generated here. Tests send
 * messages through services run by MsgTestSupport, post them over HTTP, or drop files into the
 * watched directory. They then wait on MsgRecorder for the service that each received message
 * triggers, keyed by its MEMO value. Each test uses its own memo values, so results from different
 * tests do not mix.
 */
package com.zentalin.glue.ucube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.msg.MsgRecorder;
import com.zentalin.glue.msg.MsgTestSupport;
import com.zentalin.glue.test.GlueWebServer;

import java.io.File;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockServletConfig;

/**
 * u-CUBE on the 004 side. The PosUCubeInitializer servlet (as web.xml starts it, and once
 * more with test init-params) with PosReceiveController / PosReceiveFileController, the
 * PosHttpReceiver servlet, and the PosUcubeSender activity sending TCs and files to EAI.
 */
public class UCubeReceiveTest {

    /**
     * Fixed leading part of the messages in the file and HTTP tests. Each use appends a memo
     * padded to 12 characters and a trailing field.
     */
    static final String TC = "GLMSG001" + "20261217093015" + "000042" + "            " + "GLUEUCBIF001"
            + "000012345" + "AB12" + "01050" + "CD34" + "     ";

    private static File fileDir;

    @BeforeClass
    public static void start() throws Exception {
        GlueWebServer.start();
        // The port property is set before the initializer runs, and the settings are cleared again
        // in clear().
        System.setProperty(MsgTestSupport.UCUBE_PORT, String.valueOf(MsgTestSupport.freePort()));
        fileDir = MsgTestSupport.tempDir("ucube-in");
        File cfg = MsgTestSupport.writeFile(MsgTestSupport.tempDir("ucube-cfg"), "file.properties",
                "GLUEUCBIF001.file=" + fileDir.getAbsolutePath().replace('\\', '/') + "\n");
        MockServletConfig config = new MockServletConfig(null, "PosUCubeInitializer");
        config.addInitParameter("EAIReceiver", "messaging/ucube-receive-tc.properties");
        config.addInitParameter("EAIClass", PosReceiveController.class.getName());
        config.addInitParameter("EAIFileReceiver", cfg.getAbsolutePath());
        config.addInitParameter("EAIFileClass", PosReceiveFileController.class.getName());
        PosUCubeInitializer.isPreLoading = false;
        new PosUCubeInitializer().init(config);
        // A non-null handler shows the file receiver was started from the EAIFileReceiver and
        // EAIFileClass init-params.
        assertNotNull(PosUCubeInitializer.getReceiverFileHander());
    }

    @AfterClass
    public static void clear() {
        MsgTestSupport.clearSettings();
    }

    @Test
    public void createdTcsSentByTheActivityRunTheirServiceThroughPosReceiveController() throws Exception {
        PosContext ctx = new PosContext();
        ctx.put("outMsg", MsgTestSupport.glmsg("GLUEUCBIF001", "eai-tc-1"));
        MsgTestSupport.run("msgtest-ucube-send-service", ctx);
        // Receiving is asynchronous, so the test waits up to 10 s for the service that recorded
        // this memo.
        PosContext received = MsgRecorder.await("MEMO", "eai-tc-1", 10000);
        assertNotNull("no service ran for the sent TC", received);
        assertEquals(new BigDecimal("12.345"), received.get("QTY"));
    }

    @Test
    public void aFileSentByTheActivityRunsOneTransactionThroughTheWebXmlReceiver() throws Exception {
        File file = MsgTestSupport.writeFile(MsgTestSupport.tempDir("ucube-out"), "GLMSG001.txt",
                TC + "eai-file-1  20261231\n" + TC + "eai-file-2  20261231\n\n" + TC + "eai-file-3  20261231\n");
        PosContext ctx = new PosContext();
        ctx.put("outFile", file);
        MsgTestSupport.run("msgtest-ucube-file-service", ctx);
        assertNotNull(MsgRecorder.await("MEMO", "eai-file-1", 10000));
        assertNotNull(MsgRecorder.await("MEMO", "eai-file-2", 10000));
        // A short 500 ms wait is used here, because the first two records from the same file have
        // already been seen.
        assertEquals(null, MsgRecorder.await("MEMO", "eai-file-3", 500));
    }

    @Test
    public void withoutOneTransactionAFileIsHandledLineByLine() throws Exception {
        // The file is written under a dot-prefixed .part name and then renamed, so the watched
        // directory gets the finished GLMSG001.txt in one step.
        File part = MsgTestSupport.writeFile(fileDir, ".GLMSG001.part", TC + "eai-line-1  20261231\n" + TC + "eai-line-2  20261231\n");
        part.renameTo(new File(fileDir, "GLMSG001.txt"));
        assertNotNull(MsgRecorder.await("MEMO", "eai-line-1", 10000));
        assertNotNull(MsgRecorder.await("MEMO", "eai-line-2", 10000));
        // onData returns -1 for a path that does not exist.
        assertEquals(-1, new PosReceiveFileController().onData("GLUEUCBIF001", "/no/such/file", 0));
        // It also returns -1 for the handled file under received/ when asked for position 3.
        assertEquals(-1, new PosReceiveFileController().onData("GLUEUCBIF001", new File(fileDir, "received/GLMSG001.txt").getPath(), 3));
    }

    @Test
    public void theHttpReceiverRunsThePostedTcAndAnswersInEaiCodes() throws Exception {
        // 900 answers an accepted post. 700 answers both a message too short to parse and one
        // whose first 8 characters name an unknown interface.
        assertEquals(900, post(TC + "eai-http-1  20261231"));
        assertNotNull(MsgRecorder.await("MEMO", "eai-http-1", 1000));
        assertEquals(700, post("GLMSG"));
        // Keeps everything in TC after its first 8 characters and puts an unknown id in their
        // place.
        assertEquals(700, post("NOSVC001" + TC.substring(8)));
        HttpURLConnection get = (HttpURLConnection) new URL(GlueWebServer.start() + "/eai/receive").openConnection();
        // A GET to the same path is refused with 403; messages arrive only by POST.
        assertEquals(403, get.getResponseCode());
    }

    private static int post(String message) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(GlueWebServer.start() + "/eai/receive").openConnection();
        con.setDoOutput(true);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = con.getOutputStream();
        // The form fields are URL-encoded in UTF-8, and System.nanoTime gives each post a
        // different timestamp.
        out.write(("ifd=GLUEUCBIF001&timestamp=" + System.nanoTime() + "&sequence=1&type=TC&message="
                + URLEncoder.encode(message, "UTF-8")).getBytes("UTF-8"));
        out.close();
        return con.getResponseCode();
    }
}
