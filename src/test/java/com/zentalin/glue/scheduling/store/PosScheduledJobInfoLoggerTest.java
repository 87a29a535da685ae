/*
 * Fires stored test jobs through PosDefaultJobEventProcessor with a unique "_user_id_" per run. It
 * then reads the GLUE_SCH_FIRED_TRIGGER_HISTORY row whose TRIGGER_NAME equals that value, so the
 * requester is both the run's parameter and the history key. The recording activity stores the
 * state its row holds while it runs, and awaitFinished then polls until that state is no longer
 * "RUNNIG". A successful run must end as COMPLETED/S with job, group, times, data and a numeric
 * request id. A failing run must end as ERROR/F, with its manual trigger removed afterwards.
 */
package com.zentalin.glue.scheduling.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.zentalin.glue.scheduling.SchedulingRecorder;
import com.zentalin.glue.scheduling.remote.PosDefaultJobEventProcessor;
import com.zentalin.glue.scheduling.remote.PosJobDefinition;
import com.zentalin.glue.test.GlueTestDatabase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.quartz.Scheduler;

/** The global job listener of the shipped scheduler writes a history row per run. */
public class PosScheduledJobInfoLoggerTest {

    /**
     * Polls up to 100 times at 50 ms, about 5 seconds, until the row exists and its state is not
     * "RUNNIG". After that it returns whatever the row holds, or nulls if there is none, so the
     * caller's assertion reports the last state.
     */
    private static String[] awaitFinished(String requester) throws Exception {
        for (int i = 0; i < 100; i++) {
            String[] row = SchedulingRecorder.historyOf(requester);
            if (row[0] != null && !"RUNNIG".equals(row[0])) return row;
            Thread.sleep(50);
        }
        return SchedulingRecorder.historyOf(requester);
    }

    @Test
    public void runIsLoggedRunningThenCompleted() throws Exception {
        PosDefaultJobEventProcessor processor = new PosDefaultJobEventProcessor(SchedulingRecorder.sharedScheduler());
        // nanoTime keeps the requester unique, so rows left in the table by earlier runs are not
        // matched.
        String requester = "sched-log-" + System.nanoTime();
        processor.receiveJobEvent(new PosJobDefinition("h1", "schedulingStoredJob", null,
                Collections.singletonMap("_user_id_", requester)));
        Map run = SchedulingRecorder.await("_user_id_", requester, 5000);
        assertNotNull(run);
        assertEquals("RUNNIG", run.get("stateWhileRunning"));
        assertArrayEquals(new String[] {"COMPLETED", "S"}, awaitFinished(requester));

        Connection con = GlueTestDatabase.connect();
        try {
            PreparedStatement ps = con.prepareStatement("select JOB_NAME, JOB_GROUP, START_TIME, END_TIME, JOB_DATA, "
                    + "REQUEST_ID from GLUE_SCH_FIRED_TRIGGER_HISTORY where TRIGGER_NAME = ?");
            ps.setString(1, requester);
            ResultSet rs = ps.executeQuery();
            rs.next();
            assertEquals("schedulingStoredJob", rs.getString(1));
            assertEquals("DEFAULT", rs.getString(2));
            assertNotNull(rs.getTimestamp(3));
            assertNotNull(rs.getTimestamp(4));
            assertNotNull(rs.getBytes(5));
            // Only checks that REQUEST_ID parses as a long; a non-numeric value throws
            // NumberFormatException and fails the test.
            Long.parseLong(rs.getString(6));
        } finally {
            con.close();
        }
    }

    @Test
    public void failingRunIsLoggedAsError() throws Exception {
        PosDefaultJobEventProcessor processor = new PosDefaultJobEventProcessor(SchedulingRecorder.sharedScheduler());
        String requester = "sched-err-" + System.nanoTime();
        processor.receiveJobEvent(new PosJobDefinition("h2", "schedulingBrokenJob", null,
                Collections.singletonMap("_user_id_", requester)));
        assertArrayEquals(new String[] {"ERROR", "F"}, awaitFinished(requester));
        // The one-shot trigger keeps its name, so the scheduler finds and removes it after the run.
        List left = null;
        // Polls up to 60 times at 50 ms and stops once the DEFAULT_MANUAL_TRIGGERS name list comes
        // back empty. Starting from null forces at least one read.
        for (int i = 0; i < 60 && (left == null || !left.isEmpty()); i++) {
            Thread.sleep(50);
            left = SchedulingRecorder.sharedScheduler().getAllTriggerNames(Scheduler.DEFAULT_MANUAL_TRIGGERS);
        }
        assertEquals(Collections.EMPTY_LIST, left);
    }
}
