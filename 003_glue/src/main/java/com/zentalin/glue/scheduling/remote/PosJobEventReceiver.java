/*
 * Contract for taking a job definition, firing it and returning a result message.
 */
package com.zentalin.glue.scheduling.remote;

import com.zentalin.glue.scheduling.PosSchedulerException;

public interface PosJobEventReceiver {

	public String receiveJobEvent(PosJobDefinition jobDef) throws PosSchedulerException;
}
