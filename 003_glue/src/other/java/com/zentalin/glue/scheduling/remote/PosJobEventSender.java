/*
 * Contract for sending a job definition to a remote scheduler and returning its reply.
 */
package com.zentalin.glue.scheduling.remote;

public interface PosJobEventSender {

	public String sendJobEvent(PosJobDefinition jobDef);
}
