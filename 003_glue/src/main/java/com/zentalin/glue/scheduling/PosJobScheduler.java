package com.zentalin.glue.scheduling;

import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.quartz.Scheduler;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;

/**
 * 배치작업 스케줄러 시스템입니다. 이 빈클래스는 Quartz 배치스케쥴러 빈클래스를 
 * 상속한 클래스입니다. 이 클래스에 여러가지 배치작업 관련 기능이 추가되었습니다.
 * <p>
 */
public class PosJobScheduler extends SchedulerFactoryBean {
	/**
	 * String.split takes a regex, so the pipe is escaped to match a literal '|'.
	 */
	private final static String STATEFUL_GROUP_SEPARATOR = "\\|";
	public final static String DEFAULT_GROUP = "DEFAULT";
	/**
	 * Assigned in afterPropertiesSet. The fire methods throw NullPointerException if called before
	 * that.
	 */
	private PosJobFirer jobFirer;
	protected PosLog log = PosLogFactory.getLogger(this.getClass());

	private List statefulJobGroups = new ArrayList();

	/**
	 * @param jobName
	 */
	public void fireJob(String jobName) {
		jobFirer.fireJob(jobName);
	}

	/**
	 * @param jobName
	 * @param jobPrefix
	 */
	public void fireJob(String jobName, String jobPrefix) {
		jobFirer.fireJob(jobName, jobPrefix);
	}

	/**
	 * @param jobName
	 * @param jobPrefix
	 * @param triggerPrefix
	 */
	public void fireJob(String jobName, String jobPrefix, String triggerPrefix) {
		jobFirer.fireJob(jobName, jobPrefix, triggerPrefix);
	}

	/**
	 * @param jobName
	 */
	public void pauseJob(String jobName) {
		// Jobs and triggers without an explicit group are looked up in DEFAULT.
		pauseJob(jobName, DEFAULT_GROUP);
	}

	/**
	 * @param jobName
	 * @param jobGroup
	 */
	public void pauseJob(String jobName, String jobGroup) {
		// Any failure, checked or not, is rethrown as PosSchedulerException.
		try {
			getScheduler().pauseJob(jobName, jobGroup);
			log.logInfo("Pause a Job [" + jobName + ", " + jobGroup + "]");
		}
		catch (Exception e) {
			throw new PosSchedulerException("Cannot pause a job[job name, group name] : [" + jobName + ", " + jobGroup
					+ "]", e);
		}
	}

	/**
	 * 그룹에 특별히 명시하지 않을 경우 default 그룹에 지정된 트리거에 대해 일시중지 작업 수행
	 * 
	 * @param triggerName
	 */
	public void pauseTrigger(String triggerName) {
		pauseTrigger(triggerName, DEFAULT_GROUP);
	}

	/**
	 * 그룹에 트리거에 대해 일시중지 작업 수행
	 * 
	 * @param triggerName
	 * @param triggerGroup
	 */
	public void pauseTrigger(String triggerName, String triggerGroup) {
		try {
			getScheduler().pauseTrigger(triggerName, triggerGroup);
			log.logInfo("Pause a Trigger [" + triggerName + "," + triggerGroup + "]");
		}
		catch (Exception e) {
			throw new PosSchedulerException("Cannot pause a trigger[trigger name, group name] : [" + triggerName + ","
					+ triggerGroup + "]", e);
		}
	}

	/**
	 * 내부 Quartz 스케쥴러 인스턴스를 반환한다.
	 */
	protected Scheduler getScheduler() {
		// super.getObject() yields the Quartz Scheduler. This class's own getObject returns the
		// wrapper instead.
		return (Scheduler) super.getObject();
	}
	
	/**
	 * The parent must create the Quartz scheduler first. The stateful groups then resolve job
	 * beans through PosContext.
	 */
	public void afterPropertiesSet() throws Exception {
		super.afterPropertiesSet();
		jobFirer = new PosJobFirer(this);
		initStatefulJobGroups();
	}
	
	/**
	 * Wherever this factory bean is referenced, Spring injects this wrapper, not the raw Quartz
	 * Scheduler.
	 */
	public Object getObject() {
		return this;
	}
	
	/**
	 * 등록된 모든 job name을 얻는다.
	 *
	 */
	public List getAllJobNames() {
		return getAllJobNames(PosJobScheduler.DEFAULT_GROUP);
	}
	public List getAllJobNames(String group) {
		List result = new ArrayList();
		try {
			// Returns an empty list when the group has no jobs.
			String[] jobs = getScheduler().getJobNames(group);
			int s = jobs.length;
			for (int i = 0; i < s; i++) 
				result.add(jobs[i]);
		} catch (Exception e) {
			throw new PosSchedulerException("Can not get job informations: " + e.getMessage());	
		}

		return result;
	}	
	
	/**
	 * default 그룹에 등록된 모든 trigger name을 얻는다.
	 *
	 */
	public List getAllTriggerNames() {
		return getAllTriggerNames(PosJobScheduler.DEFAULT_GROUP);
	}
	public List getAllTriggerNames(String group) {
		List result = new ArrayList();
		try {
			String[] jobs = getScheduler().getTriggerNames(group);
			int s = jobs.length;
			for (int i = 0; i < s; i++) 
				result.add(jobs[i]);
		} catch (Exception e) {
			throw new PosSchedulerException("Can not get trigger informations: " + e.getMessage(), e);	
		}

		return result;
	}		
	
	/**
	 * DEFAULT 그룹의 job에 대해 복원 작업 수행
	 * 
	 * @param jobName
	 */
	public void resumeJob(String jobName) {
		resumeJob(jobName, DEFAULT_GROUP);
	}
	
	/**
	 * job에 대해 복원 작업 수행
	 * 
	 * @param jobName
	 * @param jobGroup
	 */
	public void resumeJob(String jobName, String jobGroup) {
		try {
			getScheduler().resumeJob(jobName, jobGroup);
		}
		catch (Exception e) {
			throw new PosSchedulerException("Cannot resume a job [" + jobName + ", " + jobGroup + "]: " + e.getMessage(), e);
		}
	}

	/**
	 * default 그룹에 트리거에 대해 복원 작업 수행
	 * 
	 * @param triggerName
	 */
	public void resumeTrigger(String triggerName) {
		resumeTrigger(triggerName, DEFAULT_GROUP);
	}	
	
	/**
	 * 트리거에 대해 복원 작업 수행
	 * 
	 * @param triggerName
	 * @param triggerGroup
	 */
	public void resumeTrigger(String triggerName, String triggerGroup) {
		try {
			getScheduler().resumeTrigger(triggerName, triggerGroup);
		}
		catch (Exception e) {
			throw new PosSchedulerException("Cannot resume a trigger [" + triggerName + ", " + triggerGroup + "]: " + e.getMessage(), e);
		}		
	}

	/**
	 * default group해당 트리거(등록)를 해제한다.
	 * 
	 * @param triggerName
	 */
	public boolean unscheduleJob(String triggerName) {
		return unscheduleJob(triggerName, DEFAULT_GROUP);
	}	
	
	/**
	 * 트리거(등록)를 해제한다.
	 * 
	 * @param triggerName
	 * @param triggerGroup
	 */
	public boolean unscheduleJob(String triggerName, String triggerGroup) {
		try {
			// Returns false when no trigger with that name exists in the group.
			return getScheduler().unscheduleJob(triggerName, triggerGroup);
		}
		catch (Exception e) {
			throw new PosSchedulerException("Cannot unschedule a trigger [" + triggerName + ", " + triggerGroup + "]: " + e.getMessage(), e);
		}
	}

	/**
	 * 외부 아이디(빈id)를 사용하여 스케쥴링 한다.
	 *
	 */
	public Date scheduleJob(String jobId, String triggerId) {
		try {
			// Both beans must have exactly these types. A wrong type surfaces as a
			// ClassCastException, wrapped in PosSchedulerException.
			PosJobTrigger trigger = (PosJobTrigger)PosContext.getBeanFactory().getBeanObject(triggerId);
			PosJobDetail job = (PosJobDetail)PosContext.getBeanFactory().getBeanObject(jobId); 
			return getScheduler().scheduleJob(job, trigger);
		}
		catch (Exception e) {
			throw new PosSchedulerException("Cannot schedule a trigger/job [" + triggerId + "/" + jobId + "]: " + e.getMessage(), e);
		}
	}	
	
	/**
	 * 외부 아이디(빈id)를 사용하여 스케쥴링 한다.
	 *
	 */
	public Date scheduleJob(String triggerId) {
		try {
			PosJobTrigger trigger = (PosJobTrigger)PosContext.getBeanFactory().getBeanObject(triggerId);
			// The trigger must name a job already stored in the scheduler.
			return getScheduler().scheduleJob(trigger);
		}
		catch (Exception e) {
			throw new PosSchedulerException("Cannot schedule a job [" + triggerId + "]: " + e.getMessage(), e);
		}
	}
	
	/**
	 * JOB 스케쥴러를 대기 모드로 변경한다.
	 */
	public void standby() {
		try {
			getScheduler().standby();
		}
		catch (Exception e) {
			throw new PosSchedulerException("Cannot standby scheduler: " + e.getMessage());
		}		
	}	
	
	public void shutdown() {
		try {
			getScheduler().shutdown();
		}
		catch (Exception e) {
			throw new PosSchedulerException("Cannot shutdown scheduler: " + e.getMessage());
		}
		
	}
	
	public void start() {
		try {
			getScheduler().start();
		}
		catch (Exception e) {
			throw new PosSchedulerException("Cannot start scheduler: " + e.getMessage());
		}		
	}
	
	/**
	 * @param jobName
	 */
	public void fireAlreadyScheduledJob(String jobName) {
		this.jobFirer.fireAlreadyScheduledJob(jobName);	
	}

	public List getStatefulJobGroups() {
		return statefulJobGroups;
	}

	public void setStatefulJobGroups(List statefulJobGroups) {
		this.statefulJobGroups = statefulJobGroups;
	}

	/**
	 * '|'로 구분된 job 이름 그룹마다 각 job bean에 같은 그룹의 job 이름들을 등록한다.
	 */
	protected void initStatefulJobGroups() {
		// Each entry such as "jobA|jobB" gives both jobA and jobB the set {jobA, jobB}.
		int s = statefulJobGroups.size();
		if (s < 1) return;
		for (int i = 0; i < s; i++) {
			String[] spls = 
				((String)statefulJobGroups.get(i)).split(STATEFUL_GROUP_SEPARATOR);
			for (int j = 0; j < spls.length; j++) {
				// Every name must be a PosJobDetail bean, or startup fails here.
				PosJobDetail pj = 
					(PosJobDetail) PosContext.getBeanFactory().getBeanObject(spls[j]);
				pj.setStatefulJobGroups(true);
				// Adds every member name, including its own, to each job. A job listed in two
				// entries collects names from both.
				for (int k = 0; k < spls.length; k++) {
					pj.putStatefulJobToGroup(spls[k]);
				}
				if (log.isDebugEnabled())
					log.logDebug(pj);
			}
		}
	}
}
