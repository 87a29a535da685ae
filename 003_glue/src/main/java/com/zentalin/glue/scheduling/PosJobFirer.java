package com.zentalin.glue.scheduling;

import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.scheduling.remote.PosJobDefinition;

import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerUtils;
import org.springframework.scheduling.quartz.JobDetailBean;

/**
 * PosJobFirer의 개요는 아래 클래스의 개요와 같습니다.
 * <p>
 * <code>JobFirer</code>를 이용해 응용모듈에 정의한 job bean을
 * 즉시 실행할 수 있다.
 * <br>
 * <code>registry.xml</code> 에 정의한 job bean을
 * 즉시 실행할 수도 있다.  
 * <br>
 * <bean id="mypackageTestBatchJob" class="com.zentalin.glue.scheduling.PosJobDetail">
 *     <property name="jobClass"><value>com.zentalin.mypackage.batch.TestBatchJob</value></property>
 * </bean>
 * <br>
 * 
 * <pre>
	public class JobSchedulerRemoteInvoker {	
		// JobScheduler Bean - spring framework에서 scheduler bean을 얻는다.
		private JobFirer jobFirer;
	
		public JobSchedulerRemoteInvoker(JobFirer jobFirer) {
			this.jobFirer = jobFirer;
		}
	
		// 응용모듈에 정의한 job bean을 즉시 실행 시킨다.
		public void fireJob(String fireJobName) {
			jobFirer.fireJob(fireJobName);
		}
	
		// registry.xml 에 정의한 job bean을 즉시 실행 시킨다.
		public void fireAlreadyScheduledJob(PosJobDefinition jobDef) {
			jobFirer.fireAlreadyScheduledJob(jobDef);
		}
	
		// 이미 있는 job bean을 즉시 실행 시킨다.
		public void fireAlreadyScheduledJob(String jobName) {
			jobFirer.fireAlreadyScheduledJob(jobName);
		}
	}
 * </pre>
 * <p>
 */
public class PosJobFirer {
	private PosJobScheduler scheduler;
	/**
	 * These are default prefixes. A counter is appended to make each name distinct, e.g.
	 * temporary_job_name_1.
	 */
	protected final static String TEMP_JOB_NAME = "temporary_job_name_";
	protected final static String TEMP_TRIGGER_NAME = "temporary_trigger_name_";
	/**
	 * Static, so numbering is shared by every firer instance.
	 */
	private static long index = 0;

	/**
	 * @param bean
	 */
	public PosJobFirer(PosJobScheduler bean) {
		this.scheduler = bean;
	}

	/**
	 * @param jobName
	 */
	public void fireJob(String jobName) {
		fireJob(jobName, TEMP_JOB_NAME, TEMP_TRIGGER_NAME);
	}

	/**
	 * @param jobName
	 * @param jobPrefix
	 */
	public void fireJob(String jobName, String jobPrefix) {
		fireJob(jobName, jobPrefix, TEMP_TRIGGER_NAME);
	}

	/**
	 * Job을 파이어 할때는 트리거를 별도로 만들어 실행하도록 한다.
	 * 
	 * @param jobName
	 * @param jobPrefix
	 * @param triggerPrefix
	 */
	public void fireJob(String jobName, String jobPrefix, String triggerPrefix) {
		// The bean must exist and be a JobDetailBean. Its job class and job data are copied to the
		// temporary job.
		JobDetailBean jobDetail = getJobDetail(jobName);
		// One number names both the job and its trigger, e.g. temporary_job_name_5 is paired with
		// temporary_trigger_name_5.
		long index = generateIndex();
		// Job 명을 Prefix값 + index로 길게 가져가는 경우도 생각해야 함..
		JobDetail tempDetail = new JobDetail(jobPrefix + index, "DEFAULT", jobDetail.getJobClass());
		tempDetail.setJobDataMap(jobDetail.getJobDataMap());
		// 여기서 trigger는 즉시 실행하는 것으로 일시정지, 반복 호출 등 불가능하도록 한다.
		Trigger trigger = TriggerUtils.makeImmediateTrigger(0, 0L);
		// makeImmediateTrigger(0, 0L) fires once, immediately, with no repeats, so this trigger
		// cannot be paused or rerun.
		trigger.setName(triggerPrefix + index);
		try {
			scheduler.getScheduler().scheduleJob(tempDetail, trigger);
		}
		catch (SchedulerException e) {
			throw new PosSchedulerException("Fail to fire a job [" + jobName + "]", e);
		}
	}

	/**
	 * @param jobName
	 */
	protected JobDetailBean getJobDetail(String jobName) {
		// A bean of any other type causes a ClassCastException.
		return (JobDetailBean) PosContext.getBeanFactory().getBeanObject(jobName);
	}

	protected synchronized long generateIndex() {
		// Pre-increment, so the first number handed out is 1.
		return ++index;
	}

	/**
	 * 이미 registry에 설정되어 있는 JobDetail을 DEFAULT 그룹에서 실행한다. <br>
	 * job manager에 트리거가 생성되고 바로 실행된다.
	 * 
	 * @param jobName
	 */
	public void fireAlreadyScheduledJob(String jobName) {
		try {
			// The job must already be stored in the DEFAULT group. It runs once with its stored
			// data.
			scheduler.getScheduler().triggerJob(jobName, PosJobScheduler.DEFAULT_GROUP);
		}
		catch (SchedulerException e) {
			throw new PosSchedulerException(e.getMessage(), e);
		}
	}

	/**
	 * 이미 registry에 설정되어 있는 JobDetail을 실행한다. 이때 PosJobDefinition에
	 * 포함된 실행 파라메터와 JobTrigger와 중복해서 Job 스케줄러에 전달한다. <br>
	 * job manager에 트리거가 생성되고 바로 실행된다.
	 * 
	 * @param info
	 */
	public void fireAlreadyScheduledJob(PosJobDefinition info) {
		try {
			String name = info.getJobName();
			// Parameters are copied into a new JobDataMap. Null is passed when there are none, not
			// an empty map.
			JobDataMap dataMap = info.getParameters() != null ? new JobDataMap(info.getParameters()) : null;
			scheduler.getScheduler().triggerJob(name, PosJobScheduler.DEFAULT_GROUP, dataMap);
		}
		catch (SchedulerException e) {
			throw new PosSchedulerException(e.getMessage(), e);
		}
	}
}
