package com.zentalin.glue.scheduling;

import com.zentalin.glue.bean.PosBeanFactoryImpl;
import com.zentalin.glue.biz.activity.PosActivity;
import com.zentalin.glue.context.PosContext;

import com.zentalin.glue.test.GlueTestDatabase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.quartz.JobExecutionContext;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.ClassPathResource;

/**
 * Test activity (service scheduling-record), job and method that record what reached them, plus
 * the shared test beans (scheduling/scheduling-shared-test.xml) added to PosContext's factory.
 */
public class SchedulingRecorder extends PosActivity {

    private static final List<Map> RECORDS = new ArrayList<Map>();

    public String runActivity(PosContext ctx) {
        Map m = new HashMap(ctx);
        if (ctx.get("_user_id_") != null) {
            m.put("stateWhileRunning", historyOf((String) ctx.get("_user_id_"))[0]);
        }
        record(m);
        return "success";
    }

    /** Run by the scheduler component's executeJobScheduler (class and method by name). */
    public void recordMethodRun() {
        Map m = new HashMap();
        m.put("marker", "method-run");
        m.put("thread", Thread.currentThread().getName());
        record(m);
    }

    /** A PosQuartzJobBean subclass. */
    public static class Job extends PosQuartzJobBean {
        protected void executeJob(JobExecutionContext context) {
            Map m = new HashMap(context.getMergedJobDataMap());
            m.put("jobName", context.getJobDetail().getName());
            m.put(PosSchedulerConstants.JOB_START_TIME, context.get(PosSchedulerConstants.JOB_START_TIME));
            record(m);
        }
    }

    /** STATE and RESULT_FLAG of the history row whose trigger name is the requester, or nulls. */
    public static String[] historyOf(String requester) {
        try {
            Connection con = GlueTestDatabase.connect();
            try {
                PreparedStatement ps = con.prepareStatement(
                        "select STATE, RESULT_FLAG from GLUE_SCH_FIRED_TRIGGER_HISTORY where TRIGGER_NAME = ?");
                ps.setString(1, requester);
                ResultSet rs = ps.executeQuery();
                return rs.next() ? new String[] {rs.getString(1), rs.getString(2)} : new String[2];
            } finally {
                con.close();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void record(Map m) {
        synchronized (RECORDS) {
            RECORDS.add(m);
        }
    }

    /** Takes the first record whose key has the value, waiting up to ms; null if none came. */
    public static Map await(String key, Object value, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            synchronized (RECORDS) {
                for (Iterator it = RECORDS.iterator(); it.hasNext();) {
                    Map m = (Map) it.next();
                    if (value.equals(m.get(key))) {
                        it.remove();
                        return m;
                    }
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** The shipped scheduler bean, with the test job beans added to the shared factory once. */
    public static synchronized PosJobScheduler sharedScheduler() throws Exception {
        GlueTestDatabase.load();
        BeanDefinitionRegistry registry = (BeanDefinitionRegistry) ((PosBeanFactoryImpl) PosContext.getBeanFactory()).getWrappedBeanFactory();
        PosJobScheduler scheduler = (PosJobScheduler) PosContext.getBeanFactory().getBeanObject(PosSchedulerConstants.SCHEDULER_ID);
        if (!registry.containsBeanDefinition("schedulingTestJob")) {
            new XmlBeanDefinitionReader(registry).loadBeanDefinitions(new ClassPathResource("scheduling/scheduling-shared-test.xml"));
            scheduler.getScheduler().addJob((PosJobDetail) PosContext.getBeanFactory().getBeanObject("schedulingStoredJob"), true);
            scheduler.getScheduler().addJob((PosJobDetail) PosContext.getBeanFactory().getBeanObject("schedulingBrokenJob"), true);
        }
        return scheduler;
    }
}
