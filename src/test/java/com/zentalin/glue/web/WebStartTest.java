/*
 * Sends GET requests to service.do through GlueWebServer and checks the status and page text, once
 * for a configured service name and once for an unknown one.
 */
package com.zentalin.glue.web;

import static org.junit.Assert.assertTrue;

import com.zentalin.glue.test.GlueWebServer;

import org.junit.Test;

/** The start job: a request through web.xml, the Struts ActionServlet and PosStrutsAction runs a service. */
public class WebStartTest {

    @Test
    public void serviceRunsThroughStrutsActionAndForwardsToItsPage() throws Exception {
        String answer = GlueWebServer.get("/service.do?ServiceName=forward-service");
        assertTrue(answer, answer.startsWith("200\n"));
        assertTrue(answer, answer.contains("Service succeeded"));
        // The page echoes the service name, so the request reached the service with its parameter.
        assertTrue(answer, answer.contains("forward-service"));
    }

    @Test
    public void unknownServiceForwardsToTheFailurePage() throws Exception {
        String answer = GlueWebServer.get("/service.do?ServiceName=no-such-service");
        // An unknown name is answered with the failure page rather than a server error.
        assertTrue(answer, answer.contains("Service failed"));
    }
}
