/*
 * Drives the web program's /job/event servlet through GlueWebServer, which answers each request as
 * "status\nbody". A GET with a job name, a request id and "jobParam-" parameters fires the stored
 * test job. sharedScheduler runs first so that the stored job exists. The last test goes through a
 * service step that calls the servlet on the running server's port.
 */
package com.zentalin.glue.scheduling.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.zentalin.glue.biz.control.PosBizProvider;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.scheduling.SchedulingRecorder;
import com.zentalin.glue.test.GlueWebServer;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 4 and job 6 against the servlet: a stored job fired over HTTP in the web program. */
public class PosHttpJobEventReceiverTest {

    @BeforeClass
    public static void storeTestJob() throws Exception {
        SchedulingRecorder.sharedScheduler();
    }

    @Test
    public void servletFiresAStoredJob() throws Exception {
        // The "jobParam-color" query parameter reaches the run as the parameter "color", which the
        // await below matches.
        assertEquals("700\nsuccess",
                GlueWebServer.get("/job/event?job_name=schedulingStoredJob&request_id=w1&client_ip=127.0.0.1&jobParam-color=red"));
        assertNotNull("the run has the job parameter", SchedulingRecorder.await("color", "red", 5000));
    }

    @Test
    public void servletAnswers800WhenTheJobCannotBeFired() throws Exception {
        assertEquals("800\nfailure", GlueWebServer.get("/job/event?job_name=noSuchSchedulingJob&request_id=w2"));
        // A missing request_id fails the same way as an unknown job, with status 800 and body
        // "failure".
        assertEquals("800\nfailure", GlueWebServer.get("/job/event?job_name=schedulingStoredJob"));
    }

    @Test
    public void fireJobActivitySendsTheRequestToTheServlet() throws Exception {
        String base = GlueWebServer.start();
        PosContext ctx = new PosContext();
        ctx.put("ServiceName", "scheduling-remote-fire");
        ctx.put("jobName", "schedulingStoredJob");
        ctx.put("serverIp", new String[] {"127.0.0.1"});
        ctx.put("serverPort", base.substring(base.lastIndexOf(':') + 1));
        PosBizProvider.getController().doAction(ctx);
        assertEquals("success", ctx.get("schedulingStoredJob_call_result"));
        assertNotNull(SchedulingRecorder.await("marker", "stored-job", 5000));
    }
}
