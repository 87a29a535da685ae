package com.zentalin.glue.scheduling;

import com.zentalin.glue.bean.PosBeanFactoryImpl;
import com.zentalin.glue.biz.activity.PosActivity;
import com.zentalin.glue.context.PosContext;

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
        record(new HashMap(ctx));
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
        BeanDefinitionRegistry registry = (BeanDefinitionRegistry) ((PosBeanFactoryImpl) PosContext.getBeanFactory()).getWrappedBeanFactory();
        PosJobScheduler scheduler = (PosJobScheduler) PosContext.getBeanFactory().getBeanObject(PosSchedulerConstants.SCHEDULER_ID);
        if (!registry.containsBeanDefinition("schedulingTestJob")) {
            new XmlBeanDefinitionReader(registry).loadBeanDefinitions(new ClassPathResource("scheduling/scheduling-shared-test.xml"));
            scheduler.getScheduler().addJob((PosJobDetail) PosContext.getBeanFactory().getBeanObject("schedulingStoredJob"), true);
        }
        return scheduler;
    }
}
