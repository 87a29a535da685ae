/*
 * Default receiver that checks a job definition and logs its id, name and client address. It then
 * asks a PosJobFirer built over the given scheduler to fire the named job, which is already
 * scheduled. It returns "success" on completion; a PosSchedulerException is rethrown as is, and
 * any other exception is wrapped into one that carries only its message.
 */
package com.zentalin.glue.scheduling.remote;

import com.zentalin.glue.scheduling.PosJobFirer;
import com.zentalin.glue.scheduling.PosJobScheduler;
import com.zentalin.glue.scheduling.PosSchedulerException;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

public class PosDefaultJobEventProcessor implements PosJobEventReceiver {

	protected PosLog log = PosLogFactory.getLogger(getClass());

	private PosJobFirer jobFirer;

	public PosDefaultJobEventProcessor(PosJobScheduler scheduler) {
		super();
		jobFirer = new PosJobFirer(scheduler);
	}

	public String receiveJobEvent(PosJobDefinition jobDefinition) throws PosSchedulerException {

		try {

			if (!jobDefinition.isValid())
				throw new PosSchedulerException("Invalid Job Definition :" + jobDefinition.toString());

			String requestId = jobDefinition.getRequestId();
			String clientIp = jobDefinition.getClientIp();
			String jobName = jobDefinition.getJobName();

			log.logInfo("Request Id :" + requestId);
			log.logInfo("Job Name :" + jobName);
			log.logInfo("Client IP :" + clientIp);
			log.logDebug("JobDefinition :" + jobDefinition);

			jobFirer.fireAlreadyScheduledJob(jobDefinition);

			return "success";
		} catch (PosSchedulerException pe) {
			throw pe;
		} catch (Exception e) {
			throw new PosSchedulerException("Fail to execute job:" + e.getMessage());
		}
	}
}
