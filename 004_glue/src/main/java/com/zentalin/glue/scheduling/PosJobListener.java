package com.zentalin.glue.scheduling;

import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;

/**
 * Job 실행 후 intervalTime이 기본값과 다르면 intervalTime 만큼 기다린 뒤 같은 Job을 다시 트리거링하는 Listener.<p>
 */

public class PosJobListener implements JobListener {

	protected PosLog			log					= PosLogFactory.getLogger(this.getClass());

	final static long			defaultIntervalTime	= 86400000L;					// 1day

	private long				intervalTime		= defaultIntervalTime;

	private String				listenerName;
	
    /**
     * 정의된 Listener Name 반환
     * @return Job Listener Name
     */
	public String getName() {
		return listenerName == null ? this.getClass().getName() : listenerName;
	}

    /**
     * Job이 실행되기 전에 호출된다.
     * @param context Job Context
     */
	public void jobToBeExecuted(JobExecutionContext context) {
	}

	public void jobExecutionVetoed(JobExecutionContext context) {
	}

    /**
     * Job이 끝난 후 호출된다. 후처리 작업을 수행한다.
     * @param context     Job Context
     * @param jobException Job Exception
     */
	public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {
		log.logInfo("Job Listener jobWasExecuted method Start: interval time - " + intervalTime);
		/**
		 * fire the next same job if intervalTime != default interval time
		 */
		if (intervalTime != defaultIntervalTime) {
			fireNextJobAfterIntervalTime(context);
		}

		return;
	}

    /**
     * intervalTime이 정의된 경우 인터벌 타임이 지난 후 다음 Job을 트리거링하기 위해 호출된다.
     * @param context Job Execution Context
     * @throws PosSchedulerException intervalTime 이 지난 후 JOB Firing 중 예외발생 시 호출된다.
     */
	protected void fireNextJobAfterIntervalTime(JobExecutionContext context) {
		String jobName = context.getJobDetail().getName();
		String jobGroup = context.getJobDetail().getGroup();
		try {
			Thread.sleep(intervalTime);

			context.getScheduler().triggerJob(jobName, jobGroup);

			log.logInfo("Job is triggered......[" + jobName + ", " + jobGroup + "]");
		}
		catch (Throwable t) {
			log.logError("Fail to trigger job.. [" + jobName + ", " + jobGroup + "]");
			throw new PosSchedulerException(t.getMessage(), t);
		}
	}

	/**
	 * @param intervalTime The intervalTime in msecs to set.
	 */
	public void setIntervalTime(long intervalTime) {
		this.intervalTime = intervalTime;
	}

	/**
	 * @return Returns the intervalTime.
	 */
	public long getIntervalTime() {
		return intervalTime;
	}

    /**
     * 디버깅을 위한 로깅
     * @param debugMessage 디버그 메시지
     */
	protected void debug(Object debugMessage) {
		if (log.isDebugEnabled()) {
			log.logDebug(debugMessage);
		}
	}

    /**
     * Listener Name 설정
     * @param listenerName The listenerName to set.
     */
	public void setListenerName(String listenerName) {
		this.listenerName = listenerName;
	}
}
