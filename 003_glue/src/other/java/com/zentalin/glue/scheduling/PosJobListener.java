package com.zentalin.glue.scheduling;

import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;

/**
 * 배치작업 스케쥴러의 Job이 실행되는 도중에 특정한 이벤트가 발생하는 시점에 로직을 넣어 
 * 처리할 수 있도록 하기 위한 클래스 입니다. 이 클래스를 상속하여 이벤트 처리 로직을 구현할 수 있습니다.
 * <p>
 */
public class PosJobListener implements JobListener {
	protected PosLog log = PosLogFactory.getLogger(this.getClass());
	/**
	 * One day: 1000 * 60 * 60 * 24 = 86,400,000 ms. This value also means "no refire".
	 */
	final static long DEFAULT_INTERVAL_TIME = 1000 * 60 * 60 * 24;
	private String listenerName;
	private long intervalTime = DEFAULT_INTERVAL_TIME;

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.quartz.JobListener#getName()
	 */
	public String getName() {
		// Quartz tells listeners apart by name. Unnamed instances of the same class share the
		// class name.
		return listenerName == null ? getClass().getName() : listenerName;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.quartz.JobListener#jobToBeExecuted(org.quartz.JobExecutionContext)
	 */
	public void jobToBeExecuted(JobExecutionContext arg0) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.quartz.JobListener#jobExecutionVetoed(org.quartz.JobExecutionContext)
	 */
	public void jobExecutionVetoed(JobExecutionContext arg0) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.quartz.JobListener#jobWasExecuted(org.quartz.JobExecutionContext,
	 *      org.quartz.JobExecutionException)
	 */
	public void jobWasExecuted(JobExecutionContext ctx, JobExecutionException stro) {
		log.logInfo("Job Listener jobWasExecuted method Start: interval time - " + intervalTime);
		// Refires only when the interval was changed. Setting exactly 86,400,000 behaves like
		// never setting it.
		if (intervalTime != DEFAULT_INTERVAL_TIME) {
			fireNextJobAfterIntervalTime(ctx);
		}
	}
	
	/**
	 * 간격 시간만큼 대기한 후 같은 job을 다시 트리거한다.
	 * 
	 * @param ctx
	 */
	protected void fireNextJobAfterIntervalTime(JobExecutionContext ctx) {
		// The sleep runs on the thread that delivered the completion event, so that thread is held
		// for the whole interval before the job is triggered again.
		String name = ctx.getJobDetail().getName();
		String group = ctx.getJobDetail().getGroup();
		try {
			// 간격 시간만큼 sleep
			Thread.sleep(intervalTime);
			// ctx를 이용해 실행 callback
			ctx.getTrigger();
			ctx.getScheduler().triggerJob(name, group);
			log.logInfo("Job is triggered......[" + name + ", " + group + "]");
		}
		catch (Throwable e) {
			log.logError("Fail to trigger job.. [" + name + ", " + group + "]");
			throw new PosSchedulerException(e.getMessage(), e);
		}
	}

	/**
	 * @param intervalTime
	 */
	public void setIntervalTime(long intervalTime) {
		this.intervalTime = intervalTime;
	}

	public long getIntervalTime() {
		return intervalTime;
	}

	protected void debug(Object msg) {
		if (log.isDebugEnabled()) {
			log.logDebug(msg);
		}
	}

	/**
	 * @param listenerName
	 */
	public void setListenerName(String listenerName) {
		this.listenerName = listenerName;
	}
}
