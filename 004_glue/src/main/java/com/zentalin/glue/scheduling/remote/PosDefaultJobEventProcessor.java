/*
 * Handles a remote job event by first validating the received job definition. It then logs the
 * request id, job name and client IP. Finally it asks a PosJobFirer, bound to the scheduler given
 * at construction, to fire the already scheduled job. It returns the success constant, and every
 * failure surfaces as a PosSchedulerException.
 */
package com.zentalin.glue.scheduling.remote;

import com.zentalin.glue.scheduling.PosJobFirer;
import com.zentalin.glue.scheduling.PosJobScheduler;
import com.zentalin.glue.scheduling.PosSchedulerConstants;
import com.zentalin.glue.scheduling.PosSchedulerException;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

public class PosDefaultJobEventProcessor implements PosJobEventReceiver {

	protected PosLog	log	= PosLogFactory.getLogger(this.getClass());

	private PosJobFirer		jobFirer;

	public PosDefaultJobEventProcessor(PosJobScheduler jobScheduler) {
		this.jobFirer = new PosJobFirer(jobScheduler);
	}

	/**
	 * 전달된 Job Definition으로 이미 스케줄된 Job을 실행한다.
	 */
	public String receiveJobEvent(PosJobDefinition jobDefinition) throws PosSchedulerException {
		try {
			if (!jobDefinition.isValid()) {
				throw new PosSchedulerException("Invalid Job Definition :" + jobDefinition.toString());
			}

			String requestId = jobDefinition.getRequestId();
			String clientIp = jobDefinition.getClientIp();
			String jobName = jobDefinition.getJobName();

			log.logInfo("Request Id :" + requestId);
			log.logInfo("Job Name :" + jobName);
			log.logInfo("Client IP :" + clientIp);

			if (log.isDebugEnabled()) {
				log.logDebug("JobDefinition :" + jobDefinition);
			}

			jobFirer.fireAlreadyScheduledJob(jobDefinition);
		}
		catch (PosSchedulerException schedulerException) {
			// Rethrown as is, so the invalid-definition error is not rewrapped by the generic
			// handler below.
			throw schedulerException;
		}
		catch (Exception e) {
			// Other failures, such as those from the firer, become a PosSchedulerException
			// carrying their message.
			throw new PosSchedulerException("Fail to execute job:" + e.getMessage());
		}

		return PosSchedulerConstants.SUCCESS;
	}
}
