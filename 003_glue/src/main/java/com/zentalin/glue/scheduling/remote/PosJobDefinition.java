/*
 * Carries one remote request to fire a job: a request id, a job name, an optional trigger name, a
 * parameter map and the caller's address. Senders fill it in, and the default processor checks
 * isValid before handing it to the scheduler.
 */
package com.zentalin.glue.scheduling.remote;

import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class PosJobDefinition {

	private String requestId;
	private String jobName;
	private String triggerName;
	private Map parameters;
	private String clientIp;

	public PosJobDefinition(String requestId, String jobName) {
		super();
		this.requestId = requestId;
		this.jobName = jobName;
	}
	
	public PosJobDefinition(String requestId, String jobName, String triggerName) {
		this(requestId, jobName);
		this.triggerName = triggerName;
	}
	
	/**
	 * Each constructor chains to the shorter one, so any field not passed stays null; parameters
	 * is null unless this form or setParameters is used.
	 */
	public PosJobDefinition(String requestId, String jobName, String triggerName, Map parameters) {
		this(requestId, jobName, triggerName);
		this.parameters = parameters;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public String getTriggerName() {
		return triggerName;
	}

	public void setTriggerName(String triggerName) {
		this.triggerName = triggerName;
	}

	public Map getParameters() {
		return parameters;
	}

	public void setParameters(Map parameters) {
		this.parameters = parameters;
	}

	public String getClientIp() {
		return clientIp;
	}

	public void setClientIp(String clientIp) {
		this.clientIp = clientIp;
	}

	/**
	 * Only nullness is checked, so an empty job name or request id still passes. A missing trigger
	 * name, parameter map or client address never makes a definition invalid.
	 */
	public boolean isValid() {
		return (getJobName() != null && getRequestId() != null);
	}
	
	public String toString() {
		return ToStringBuilder.reflectionToString(this,
				ToStringStyle.DEFAULT_STYLE);
	}
}
