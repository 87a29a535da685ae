/*
 * Extends the Spring Quartz job bean with a flag and a set of job names sharing a stateful group;
 * PosJobScheduler.initStatefulJobGroups sets both, adding every group member, itself included, to
 * each member.
 */
package com.zentalin.glue.scheduling;

import java.util.HashSet;
import java.util.Set;

import org.springframework.scheduling.quartz.JobDetailBean;

/**
 * 배치작업 스케쥴러의 Job을 정의하는 빈클래스 입니다. 
 * <p>
 */
public class PosJobDetail extends JobDetailBean {
	private Set statefulJobs = new HashSet(); 
	private boolean statefulJobGroups;
	public Set getStatefulJobs() {
		return statefulJobs;
	}

	public void setStatefulJobs(Set list) {
		statefulJobs = list;
	}

	public boolean isStatefulJobGroups() {
		return statefulJobGroups;
	}

	public void setStatefulJobGroups(boolean statefulJobGroups) {
		this.statefulJobGroups = statefulJobGroups;
	}

	/**
	 * Being a set, duplicates collapse, so getJobSizeInGroup counts distinct names: group "a|b|a"
	 * gives 2.
	 */
	public void putStatefulJobToGroup(String jobName) {
		this.statefulJobs.add(jobName);
	}

	public int getJobSizeInGroup() {
		return statefulJobs.size();
	}

	public String toString() {
		StringBuffer strbuf = new StringBuffer(super.toString());
		strbuf.append(" isStatefulJobGroups: ").append(statefulJobGroups)
				.append(" statefulJobs: ").append(statefulJobs);
		return strbuf.toString();
	}		
}
