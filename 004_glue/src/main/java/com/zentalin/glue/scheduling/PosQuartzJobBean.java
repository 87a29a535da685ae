/*
 * Base class for Quartz jobs run through Spring. executeInternal stamps start and end times into
 * the job context and runs the before, main and after hooks in that order. It then logs the job
 * and trigger names with the elapsed milliseconds. Subclasses supply executeJob and may override
 * the two empty hooks.
 */
package com.zentalin.glue.scheduling;

import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

import java.sql.Timestamp;
import java.util.HashMap;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * @see org.springframework.scheduling.quartz.QuartzJobBean
 */
public abstract class PosQuartzJobBean extends QuartzJobBean {

    private PosLog log = PosLogFactory.getLogger(this.getClass());

    protected PosLog getLog() {
        return log;
    }

    /** 
     *  Job 실행시 바인드된 변수들을 기반으로 Job을 수행하는 메소드<br>
     *  @param context Job의 전체 실행 컨텍스트
     * @see org.springframework.scheduling.quartz.QuartzJobBean#executeInternal(org.quartz.JobExecutionContext)
     */
    protected void executeInternal(JobExecutionContext context) throws JobExecutionException {

        // The start stamp goes in before the try, so it is always paired with an end stamp.
        context.put(PosSchedulerConstants.JOB_START_TIME, new Timestamp(System.currentTimeMillis()));
        try {
    		HashMap logMap = new HashMap(4);
    		logMap.put("JobName", context.getJobDetail().getName());
    		logMap.put("Trigger", context.getTrigger().getName());
    		
    		long jobExecStart = System.currentTimeMillis();
    		
    		this.beforeExecuteJob(context);
    		this.executeJob(context);
    		this.afterExecuteJob(context);
    		
    		long jobExecEnd = System.currentTimeMillis();
    		
    		// The elapsed time covers only the three hook calls, not building the log map.
    		log.logInfo(new StringBuffer(120).append(logMap).append(", Job Elasped time... [").append(jobExecEnd - jobExecStart).append("]ms"));
        }
        finally {
            // Because this is in finally, the end stamp is recorded even when a hook throws,
            // though the elapsed-time log is then skipped.
            context.put(PosSchedulerConstants.JOB_END_TIME, new Timestamp(System.currentTimeMillis()));
        }
    }

    //Abstract
    protected abstract void executeJob(JobExecutionContext context);

    protected void beforeExecuteJob(JobExecutionContext context) {
    }

    protected void afterExecuteJob(JobExecutionContext context) {
    }
}
