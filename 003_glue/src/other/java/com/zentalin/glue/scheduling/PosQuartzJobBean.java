package com.zentalin.glue.scheduling;

import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

import java.sql.Timestamp;
import java.util.HashMap;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * 배치작업 스케쥴러의 Job을 구현하기 위한 추상 클래스입니다.  
 * <p>
 * Job 실행 시작/종료 시간을 context에 넣고, 실행 소요 시간을 로그로 남긴다.
 * <p>
 */
public abstract class PosQuartzJobBean extends QuartzJobBean {
	private PosLog log = PosLogFactory.getLogger(this.getClass());

	/**
	 * @return log
	 */
	protected PosLog getLog() {
		return log;
	}

	/* (non-Javadoc)
	 * @see org.springframework.scheduling.quartz.QuartzJobBean#executeInternal(org.quartz.JobExecutionContext)
	 */
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
		// Set before the try, so the start time is recorded even when executeJob throws.
		context.put(PosSchedulerConstants.JOB_START_TIME, new Timestamp(System.currentTimeMillis()));
		try {
			HashMap pmap = new HashMap(4);
			pmap.put("JobName", context.getJobDetail().getName());
			pmap.put("Trigger", context.getTrigger().getName());
			
			// Measured separately from the context timestamps. For example, a start of 1000 and an
			// end of 1250 logs "250]ms".
			long startTime = System.currentTimeMillis();
			// If this throws, nothing is logged here and the exception propagates. The end time is
			// still set in finally.
			executeJob(context);
			long endTime = System.currentTimeMillis();
			StringBuffer msgb = new StringBuffer(120);
			log.logInfo(msgb.append(pmap).append(", Job Elasped time... [")
					.append((endTime - startTime) + "]ms"));
		}		
		finally {
			// Set in finally, so listeners always see an end time, on success or failure.
			context.put(PosSchedulerConstants.JOB_END_TIME, new Timestamp(System.currentTimeMillis()));
		}		
	}

	/**
	 * Job bean으로 등록된 스케쥴러클래스에서 구현하여야 하는 비지니스로직이 들어가는 추상 메소드 입니다.
	 * <br><br>
	 * <code>PosQuartzJobBean</code>을 구현한 스케쥴러클래스에서 구현하여야 하는 추상메소드입니다.
	 * 구현된 스케쥴러클래스가 배치작업을 위해 <code>PosJobScheduler</code>이 실행되면
	 * 이 메소드에 구현된 배치작업이 실행됩니다.
	 * <pre>
	 * 구현클래스의예
	 * 
	 * public class LligExecuteJob extends PosQuartzJobBean {
	 * 
	 *     protected void executeJob(JobExecutionContext ctx) {
	 *         비지니스로직 구현;
	 *     }
	 * }
	 * </pre>
	 * @param ctx Quartz Job이 실행될때 파라메터로 넘겨지는 Quartz Context
	 */
	protected abstract void executeJob(JobExecutionContext ctx);
}
