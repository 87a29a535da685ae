/*
 * Runs router, sub-service and failing services through the controller and checks which transition
 * each takes, read back from forwardname. It also checks how each failure shows up: as an
 * exception stored on the returned context, or as a thrown PosException. The run helper accepts a
 * null argument array, so a service can run with only ServiceName in the context.
 */
package com.zentalin.glue.biz.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zentalin.glue.PosException;
import com.zentalin.glue.context.PosContext;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The engine's rules, driven through service XML files run by the controller. */
public class EngineRulesTest {

    static PosContext run(String service, Object[] keyValues) {
        PosContext ctx = new PosContext();
        ctx.put("ServiceName", service);
        // The null check sits in the loop condition, so a null array runs no iterations instead of
        // throwing.
        for (int i = 0; keyValues != null && i < keyValues.length; i += 2) ctx.put(keyValues[i], keyValues[i + 1]);
        return PosBizProvider.getController().doAction(ctx);
    }

    @Test
    public void routerWithoutEventTakesSuccessAndEnds() {
        PosContext ctx = run("sw-router-service", null);
        assertEquals("plain", ctx.get("forwardname"));
        // Besides the transition, the run leaves audit values in the context: an object type, the
        // service name as ProgramId, a timestamp and an audit attribute object.
        assertEquals("C", ctx.get("ObjectType"));
        assertEquals("sw-router-service", ctx.get("ProgramId"));
        assertNotNull(ctx.get("Timestamp"));
        assertNotNull(ctx.getAuditAttribute());
    }

    @Test
    public void routerTakesTheRaisedEventAndMemoryClearDropsKeys() {
        List scratch = new ArrayList();
        scratch.add("x");
        // The later checks show that the memory-clear step removes both keys and also empties the
        // list that scratch held, so the caller's own list object is cleared.
        PosContext ctx = run("sw-router-service", new Object[] {"approve", new String[] {"Y"}, "scratch", scratch});
        assertEquals("approved", ctx.get("forwardname"));
        assertFalse(ctx.containsKey("approve"));
        assertFalse(ctx.containsKey("scratch"));
        assertTrue(scratch.isEmpty());
    }

    @Test
    public void twoEventsFailAndTheFailureTransitionIsTaken() {
        // Both keys raise an event, and two at once are an error. The engine stores that error on
        // the context and takes the failure transition instead of throwing.
        PosContext ctx = run("sw-router-service", new Object[] {"approve", "Y", "reject", "Y"});
        assertEquals("failed", ctx.get("forwardname"));
        assertTrue(ctx.getException().getMessage(), ctx.getException().getMessage().startsWith("Too Many Event Error"));
    }

    @Test
    public void eventWithoutTransitionFailsTheService() {
        PosContext ctx = new PosContext();
        ctx.put("ServiceName", "sw-router-service");
        // With reject alone, the raised event has no matching transition and the controller
        // throws. The context passed in still records that an exception was thrown.
        ctx.put("reject", "Y");
        try {
            PosBizProvider.getController().doAction(ctx);
            fail();
        } catch (PosException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("[success] didn't have"));
            assertTrue(ctx.isThrowedException());
        }
    }

    @Test
    public void subServiceFailureInOwnTransactionTakesFailure() {
        PosContext ctx = run("sw-sub-service", new Object[] {"left", "1", "right", "1"});
        assertEquals("subfailed", ctx.get("forwardname"));
        assertTrue(ctx.getException() instanceof PosException);
        // ServiceName is not restored to the caller's name after the sub-service has run.
        assertEquals("sw-nofail-service", ctx.get("ServiceName"));
    }

    @Test
    public void subServiceFailureInCallersTransactionPropagates() {
        try {
            run("sw-subnotx-service", new Object[] {"left", "1", "right", "1"});
            fail();
        } catch (PosException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Too Many Event Error"));
        }
        // With only left set, the same service returns normally, so the failure above comes from
        // setting left and right together.
        assertEquals("sw-nofail-service", run("sw-subnotx-service", new Object[] {"left", "1"}).get("ServiceName"));
    }
}
