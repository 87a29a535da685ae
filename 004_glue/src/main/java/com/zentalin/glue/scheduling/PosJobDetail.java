package com.zentalin.glue.scheduling;

import java.util.HashSet;
import java.util.Set;

import org.springframework.scheduling.quartz.JobDetailBean;

/**
 * stateful job 목록과 그룹 여부를 함께 갖는 JobDetail.<p>
 */

public class PosJobDetail extends JobDetailBean {

	private static final long	serialVersionUID	= 2496133738684162307L;

	private Set					statefulJobs		= new HashSet();

	private boolean				statefulJobGroups;

	/**
	 * @return Returns the statefulJobs.
	 */
	public Set getStatefulJobs() {
		return statefulJobs;
	}

	/**
	 * @param statefulJobs The statefulJobs to set.
	 */
	public void setStatefulJobs(Set statefulJobs) {
		this.statefulJobs = statefulJobs;
	}

	/**
	 * @return Returns the statefulJobGroups.
	 */
	public boolean isStatefulJobGroups() {
		return statefulJobGroups;
	}

	/**
	 * @param statefulJobGroups The statefulJobGroups to set.
	 */
	public void setStatefulJobGroups(boolean statefulJobGroups) {
		this.statefulJobGroups = statefulJobGroups;
	}

	public void putStatefulJobToGroup(String statefulJob) {
		this.statefulJobs.add(statefulJob);
	}

	public int getJobSizeInGroup() {
		return this.statefulJobs.size();
	}

	/*
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer(super.toString());
		buffer.append(" isStatefulJobGroups: ").append(statefulJobGroups).append(" statefulJobs: ").append(statefulJobs);
		return buffer.toString();
	}
}
