/*
 * Tests the standalone scheduler server in two ways. The first test starts
 * PosGlueSchedulerHttpServer's main in a child JVM on a free port and waits until the port accepts
 * connections. It then fires jobs through PosHttpJobEventSender three ways: with an explicit URL,
 * through the target URL system property, and through a service step. The codec test builds its
 * own MINA acceptor with PosHttpServerProtocolCodecFactory and PosGlueServerHandler around a stub
 * receiver. It checks requests decoded from a sender POST and from raw split and pipelined GETs,
 * plus the 700/800 answers encoded back. One more test expects the sender to refuse a null target
 * URL.
 */
package com.zentalin.glue.scheduling.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zentalin.glue.biz.control.PosBizProvider;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.scheduling.PosSchedulerConstants;
import com.zentalin.glue.scheduling.PosSchedulerException;
import com.zentalin.glue.scheduling.remote.PosHttpJobEventSender;
import com.zentalin.glue.scheduling.remote.PosJobDefinition;
import com.zentalin.glue.scheduling.remote.PosJobEventReceiver;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.Map;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.junit.Test;

/** The standalone scheduler server (its main, as the README starts it) and its HTTP codec. */
public class PosGlueSchedulerHttpServerTest {

    /**
     * Binding port 0 lets the OS pick a free port, and the socket is closed right away. Another
     * process could still take the port before it is used.
     */
    static int freePort() throws Exception {
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    @Test
    public void serverStartedByItsMainFiresStoredJobsForTheSenderAndTheActivity() throws Exception {
        int port = freePort();
        // Surefire's test class path is preferred so the child JVM sees the same classes and
        // resources; the plain java.class.path is the fallback.
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp,
                "-Dglue.scheduler.server.port=" + port,
                "-Dglue.db.url=" + System.getProperty("glue.db.url", ""),
                "-Dglue.db.user=" + System.getProperty("glue.db.user", "postgres"),
                "-Dglue.db.password=" + System.getProperty("glue.db.password", ""),
                PosGlueSchedulerHttpServer.class.getName());
        // Child output goes to a log file rather than a pipe, so an unread pipe cannot block the
        // server, and the file is there to read if startup fails.
        pb.redirectErrorStream(true).redirectOutput(new File("target/scheduling-server.log"));
        Process server = pb.start();
        // The old target URL property is saved so the finally block can restore or clear it.
        String oldTarget = System.getProperty(PosSchedulerConstants.SCHEDULER_SERVER_TARGETURL);
        try {
            waitForPort(port, server);
            String url = "127.0.0.1:" + port + "/glue-scheduler";
            PosHttpJobEventSender sender = new PosHttpJobEventSender();
            assertEquals("SUCCESS", sender.sendJobEvent(new PosJobDefinition("s1", "sampleServiceJob"), url));
            assertEquals("FAILURE", sender.sendJobEvent(new PosJobDefinition("s2", "noSuchSchedulingJob"), url));

            System.setProperty(PosSchedulerConstants.SCHEDULER_SERVER_TARGETURL, url);
            // With the property set, the one-argument sendJobEvent takes its target from it.
            assertEquals("SUCCESS", new PosHttpJobEventSender().sendJobEvent(new PosJobDefinition("s3", "sampleServiceJob")));

            PosContext ctx = new PosContext();
            ctx.put("ServiceName", "scheduling-remote-fire");
            ctx.put("jobName", "sampleServiceJob");
            ctx.put("logNo", "s4");
            ctx.put("serverIp", "127.0.0.1");
            ctx.put("serverPort", String.valueOf(port));
            PosBizProvider.getController().doAction(ctx);
            assertEquals("SUCCESS", ctx.get("sampleServiceJob_call_result"));
        } finally {
            // Restoring the property keeps later tests in this JVM from sending to the stopped
            // server.
            if (oldTarget == null) System.clearProperty(PosSchedulerConstants.SCHEDULER_SERVER_TARGETURL);
            else System.setProperty(PosSchedulerConstants.SCHEDULER_SERVER_TARGETURL, oldTarget);
            // destroy followed by waitFor makes sure the child process has ended before the test
            // returns.
            server.destroy();
            server.waitFor();
        }
    }

    @Test(expected = PosSchedulerException.class)
    public void senderWithoutTargetUrlFails() {
        new PosHttpJobEventSender().sendJobEvent(new PosJobDefinition("s5", "sampleServiceJob"), null);
    }

    private static void waitForPort(int port, Process server) throws Exception {
        // Polls up to 600 times with 100 ms sleeps, about a minute. Each refused connection first
        // asserts that the child is still alive, so a crashed server fails fast instead of waiting
        // out the loop.
        for (int i = 0; i < 600; i++) {
            try {
                new Socket("127.0.0.1", port).close();
                return;
            } catch (java.io.IOException notYet) {
                assertTrue("the server process ended, see target/scheduling-server.log", server.isAlive());
                Thread.sleep(100);
            }
        }
        throw new AssertionError("server did not listen on " + port);
    }

    /** Decoded requests reach the handler: form body in EUC-KR, split and pipelined GETs, 700/800 answers. */
    @Test
    public void codecDecodesPostAndGetRequestsAndEncodesTheAnswers() throws Exception {
        final PosJobDefinition[] received = new PosJobDefinition[1];
        // The stub receiver keeps the last definition it got. It throws for an invalid one and
        // otherwise answers SUCCESS, and the later 800/FAILURE answer comes from that throw.
        PosJobEventReceiver receiver = new PosJobEventReceiver() {
            public String receiveJobEvent(PosJobDefinition def) {
                received[0] = def;
                if (!def.isValid()) throw new PosSchedulerException("invalid");
                return PosSchedulerConstants.SUCCESS;
            }
        };
        int port = freePort();
        IoAcceptor acceptor = new SocketAcceptor();
        SocketAcceptorConfig config = new SocketAcceptorConfig();
        config.setReuseAddress(true);
        config.getFilterChain().addLast("protocolFilter", new ProtocolCodecFilter(new PosHttpServerProtocolCodecFactory()));
        acceptor.bind(new InetSocketAddress("127.0.0.1", port), new PosGlueServerHandler(receiver), config);
        try {
            PosHttpJobEventSender sender = new PosHttpJobEventSender();
            // The value mixes Hangul with "&" and "=", so it comes back intact only if the form
            // body is escaped and decoded with the right charset.
            PosJobDefinition def = new PosJobDefinition("c1", "jobA", null, Collections.singletonMap("name", "\uD55C\uAE00 a&b=c"));
            assertEquals("SUCCESS", sender.sendJobEvent(def, "http://127.0.0.1:" + port + "/glue-scheduler"));
            assertEquals("c1", received[0].getRequestId());
            assertEquals("jobA", received[0].getJobName());
            assertEquals(sender.getAddress(), received[0].getClientIp());
            Map params = received[0].getParameters();
            assertEquals("\uD55C\uAE00 a&b=c", params.get("name"));
            // The sender set no "_user_id_", yet the decoded parameters must hold "Anonymous" for
            // it.
            assertEquals("Anonymous", params.get("_user_id_"));

            Socket socket = new Socket("127.0.0.1", port);
            try {
                OutputStream out = socket.getOutputStream();
                // The first request line is cut in the middle of "HTTP", and the rest follows
                // after 200 ms, so the decoder must buffer a partial request. The second write
                // also pipelines a request for jobC that has no request_id.
                out.write("GET /glue-scheduler?job_name=jobB&request_id=c2&jobParam-_user_id_=u%201 HT".getBytes("ISO-8859-1"));
                out.flush();
                Thread.sleep(200);
                out.write(("TP/1.1\r\nHost: x\r\n\r\n"
                        + "GET /glue-scheduler?job_name=jobC HTTP/1.1\r\nHost: x\r\n\r\n").getBytes("ISO-8859-1"));
                out.flush();
                String answers = read(socket.getInputStream(), 2);
                // Answers must come back in order: 700 with "SUCCESS" (Content-Length 7) for jobB,
                // then 800 with "FAILURE" for jobC.
                assertTrue(answers, answers.startsWith("HTTP/1.1 700 \r\n"));
                assertTrue(answers, answers.contains("Content-Length: 7\r\n\r\nSUCCESSHTTP/1.1 800 \r\n"));
                assertTrue(answers, answers.endsWith("\r\n\r\nFAILURE"));
            } finally {
                socket.close();
            }
            // jobC is the last definition the handler saw, which shows both pipelined requests
            // were decoded.
            assertEquals("jobC", received[0].getJobName());
        } finally {
            // unbindAll runs in the finally block, so the port is released even when an assertion
            // fails.
            acceptor.unbindAll();
        }
    }

    private static String read(InputStream in, int answers) throws Exception {
        StringBuffer text = new StringBuffer();
        byte[] buf = new byte[1024];
        // Keeps reading until splitting the text on "HTTP/1.1" gives more pieces than the expected
        // number of answers and the text ends in "E", the last letter of both SUCCESS and FAILURE.
        // For example, two answers give three pieces. End of stream stops the loop early.
        while (text.toString().split("HTTP/1.1").length <= answers || !text.toString().endsWith("E")) {
            int n = in.read(buf);
            if (n < 0) break;
            text.append(new String(buf, 0, n, "ISO-8859-1"));
        }
        return text.toString();
    }
}
