/*
 * Exercises PosJobScheduler from several entry points. These are the shipped "scheduler" bean and
 * its nightly cron trigger, a separate XML factory whose cron job and job listener record runs,
 * and service steps run through PosBizProvider's controller. Also covered are
 * PosDefaultJobEventProcessor for stored jobs and the admin calls to schedule, pause, resume,
 * unschedule and stand by. Runs are observed through SchedulingRecorder.await, which polls the
 * shared record list up to a timeout and removes the match it returns, so each await consumes one
 * record. sharedScheduler is called before tests that need the test job beans, because its first
 * call adds them to PosContext's factory and to the Quartz scheduler.
 */
package com.zentalin.glue.scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zentalin.glue.PosException;
import com.zentalin.glue.biz.control.PosBizProvider;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.scheduling.remote.PosDefaultJobEventProcessor;
import com.zentalin.glue.scheduling.remote.PosJobDefinition;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.junit.Test;
import org.quartz.CronTrigger;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.io.ClassPathResource;

/** Scheduled service jobs, firing from a service step and from Java, admin calls. */
public class PosJobSchedulerTest {

    @Test
    public void shippedSchedulerRunsTheSampleServiceNightly() throws Exception {
        PosJobScheduler scheduler = (PosJobScheduler) PosContext.getBeanFactory().getBeanObject("scheduler");
        assertTrue(scheduler.getAllJobNames().contains("sampleServiceJob"));
        assertTrue(scheduler.getAllTriggerNames().contains("sampleServiceTrigger"));
        // The trigger is looked up in Quartz's DEFAULT_GROUP. Its next fire time, read into the
        // JVM's default calendar, must fall at 02:00.
        CronTrigger trigger = (CronTrigger) scheduler.getScheduler().getTrigger("sampleServiceTrigger", Scheduler.DEFAULT_GROUP);
        Calendar next = Calendar.getInstance();
        next.setTime(trigger.getNextFireTime());
        assertEquals(2, next.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, next.get(Calendar.MINUTE));
        assertEquals("forward-service",
                scheduler.getScheduler().getJobDetail("sampleServiceJob", Scheduler.DEFAULT_GROUP).getJobDataMap().get("ServiceName"));
        assertFalse(scheduler.getScheduler().isInStandbyMode());
    }

    @Test
    public void cronJobRunsItsServiceAndTheListenerRerunsAJobBean() throws Exception {
        // A separate factory built from scheduling-test.xml starts its own "testScheduler".
        // destroySingletons in the finally block destroys that factory's beans, so they do not
        // outlive this test.
        XmlBeanFactory factory = new XmlBeanFactory(new ClassPathResource("scheduling/scheduling-test.xml"));
        try {
            factory.getBean("testScheduler");
            Map run = SchedulingRecorder.await("marker", "cron-service", 5000);
            assertNotNull("the cron trigger ran the service job", run);
            assertEquals("scheduling-record", run.get("ServiceName"));
            // Each await removes the record it returns, so the second await for "custom-job" below
            // needs a second run, which the test credits to PosJobListener.
            Map first = SchedulingRecorder.await("marker", "custom-job", 5000);
            assertNotNull("the PosQuartzJobBean subclass ran", first);
            assertEquals("customJob", first.get("jobName"));
            assertNotNull(first.get(PosSchedulerConstants.JOB_START_TIME));
            assertNotNull("PosJobListener triggered the job again", SchedulingRecorder.await("marker", "custom-job", 5000));
        } finally {
            factory.destroySingletons();
        }
    }

    @Test
    public void serviceStepFiresAJobBeanWithItsData() throws Exception {
        // Called only for its side effect: the shared test job beans must be registered before the
        // service step refers to "schedulingTestJob".
        SchedulingRecorder.sharedScheduler();
        PosContext ctx = new PosContext();
        ctx.put("ServiceName", "scheduling-fire-job");
        PosBizProvider.getController().doAction(ctx);
        // The service step leaves the bean name of the job it fired in the context under
        // "_job_detail_bean_name_".
        assertEquals("schedulingTestJob", ctx.get("_job_detail_bean_name_"));
        Map run = SchedulingRecorder.await("marker", "fired-bean", 5000);
        assertNotNull("the temporary job ran the bean's service with the bean's data", run);
        assertEquals("scheduling-record", run.get("ServiceName"));
    }

    @Test
    public void serviceStepRunsAClassMethodOnItsOwnThread() throws Exception {
        PosContext ctx = new PosContext();
        ctx.put("ServiceName", "scheduling-run-method");
        PosBizProvider.getController().doAction(ctx);
        Map run = SchedulingRecorder.await("marker", "method-run", 5000);
        assertNotNull(run);
        // The recorded thread name must differ from this test's thread, which shows the method ran
        // on another thread rather than inside doAction.
        assertFalse(Thread.currentThread().getName().equals(run.get("thread")));
    }

    @Test
    public void alreadyStoredJobRunsWithTheRequestParameters() throws Exception {
        PosJobScheduler scheduler = SchedulingRecorder.sharedScheduler();
        PosDefaultJobEventProcessor processor = new PosDefaultJobEventProcessor(scheduler);
        // The definition carries request id "r1" and one parameter. The processor must answer
        // "success", and the run is then found by that parameter's value and checked for the
        // marker "stored-job".
        assertEquals("success", processor.receiveJobEvent(new PosJobDefinition("r1", "schedulingStoredJob", null,
                Collections.singletonMap("param", "p-value"))));
        Map run = SchedulingRecorder.await("param", "p-value", 5000);
        assertNotNull(run);
        assertEquals("stored-job", run.get("marker"));
        // Fires the same stored job again, directly by name. The earlier record was already
        // consumed by await, so the next await needs this second run.
        scheduler.fireAlreadyScheduledJob("schedulingStoredJob");
        assertNotNull(SchedulingRecorder.await("marker", "stored-job", 5000));
        try {
            // A null request id must be refused with PosSchedulerException, and the unknown job
            // name below must be refused the same way.
            processor.receiveJobEvent(new PosJobDefinition(null, "schedulingStoredJob"));
            fail("a request without request id is refused");
        } catch (PosSchedulerException expected) {
        }
        try {
            scheduler.fireAlreadyScheduledJob("noSuchSchedulingJob");
            fail("an unknown job is refused");
        } catch (PosSchedulerException expected) {
        }
    }

    @Test
    public void adminCallsScheduleByBeanIdsPauseResumeAndUnschedule() throws Exception {
        PosJobScheduler scheduler = SchedulingRecorder.sharedScheduler();
        Scheduler quartz = scheduler.getScheduler();
        // scheduleJob returns the first fire time, which must lie in the future.
        Date first = scheduler.scheduleJob("schedulingAdminJob", "schedulingAdminTrigger");
        assertTrue(first.after(new Date()));
        assertTrue(scheduler.getAllTriggerNames().contains("schedulingAdminTrigger"));
        scheduler.pauseTrigger("schedulingAdminTrigger");
        assertEquals(Trigger.STATE_PAUSED, quartz.getTriggerState("schedulingAdminTrigger", Scheduler.DEFAULT_GROUP));
        scheduler.resumeTrigger("schedulingAdminTrigger");
        assertEquals(Trigger.STATE_NORMAL, quartz.getTriggerState("schedulingAdminTrigger", Scheduler.DEFAULT_GROUP));
        // Pausing and resuming the job are checked through the state of its trigger, the only one
        // scheduled for it here.
        scheduler.pauseJob("schedulingAdminJob");
        assertEquals(Trigger.STATE_PAUSED, quartz.getTriggerState("schedulingAdminTrigger", Scheduler.DEFAULT_GROUP));
        scheduler.resumeJob("schedulingAdminJob");
        assertEquals(Trigger.STATE_NORMAL, quartz.getTriggerState("schedulingAdminTrigger", Scheduler.DEFAULT_GROUP));
        // The first unschedule returns true and the second returns false, since the trigger is
        // gone. The job is removed along with its last trigger.
        assertTrue(scheduler.unscheduleJob("schedulingAdminTrigger"));
        assertFalse(scheduler.unscheduleJob("schedulingAdminTrigger"));
        assertFalse("the job went with its only trigger", scheduler.getAllJobNames().contains("schedulingAdminJob"));
        try {
            // "sampleServiceTrigger" is the shipped cron trigger. The one-argument scheduleJob
            // must refuse it with PosSchedulerException, since that call takes only a
            // PosJobTrigger.
            scheduler.scheduleJob("sampleServiceTrigger");
            fail("scheduling by id takes only a PosJobTrigger");
        } catch (PosSchedulerException expected) {
        }
        // start runs in the finally block, so a failed standby assertion does not leave the shared
        // scheduler in standby for other tests.
        scheduler.standby();
        try {
            assertTrue(quartz.isInStandbyMode());
        } finally {
            scheduler.start();
        }
        assertFalse(quartz.isInStandbyMode());
    }

    @Test
    public void schedulerComponentWithoutAJobNameFails() throws Exception {
        try {
            // This is the component-package PosJobScheduler, not the scheduling one. Given an
            // empty context, its exception message must name the missing "_job_detail_bean_name_"
            // key.
            com.zentalin.glue.component.PosJobScheduler.getInstance().doProcess(new PosContext());
            fail();
        } catch (PosException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("_job_detail_bean_name_"));
        }
    }
}
