package com.zentalin.glue.scheduling;

import com.zentalin.glue.biz.control.PosBizControlIF;
import com.zentalin.glue.biz.control.PosBizProvider;
import com.zentalin.glue.context.PosContext;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * JobDetail의 JobDataMap에 설정된 ServiceName과 그 값들로 Service를 수행하는 Job Execution Bean<p>
 */
public class PosQuartzJobServiceBean extends PosQuartzJobBean {

	/*
	 * @see org.springframework.scheduling.quartz.QuartzJobBean#executeInternal(org.quartz.JobExecutionContext)
	 */
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
		super.executeInternal(context);
	}

	/**
	 * @param context Job Context
	 * @see PosQuartzJobBean#executeJob(org.quartz.JobExecutionContext)
	 */
	protected void executeJob(JobExecutionContext context) {
		if (context.getJobDetail().getJobDataMap().containsKey("ServiceName")) {

    	    PosBizControlIF bizController = PosBizProvider.getController();
    	
    	    PosContext bizContext = new PosContext();
    	    // The merged map: the job's data plus the parameters a trigger (e.g. a remote request) brings.
    	    bizContext.putAll(context.getMergedJobDataMap().getWrappedMap());
    
    	    bizController.doAction(bizContext); // -> Service 를 실행
        } else {
            throw new PosSchedulerException("There is NO ServiceName in 'jobDataAsMap'...");
        }
	}
}
