package com.zentalin.glue.scheduling;

public interface PosSchedulerConstants {

	String	JOB_START_TIME				= "_job_start_time_";

	String	JOB_END_TIME				= "_job_end_time_";

	String	SCHEDULER_ID				= "scheduler";

	/**
	 * Remote Job Event로 전송되는 Key name. 
	 */
	String	REQUEST_ID					= "request_id";

	/**
	 * Remote Job Event로 전송되는 Key name. 현재 Job Name을 의미한다. 
	 */
	String	JOB_NAME					= "job_name";

	/**
	 * Remote Job Event로 전송되는 Key name. 
	 */
	String	TRIGGER_NAME				= "trigger_name";

	/**
	 * Remote Job Event로 전송되는 Key name. 
	 */
	String	CLIENT_IP					= "client_ip";

	/**
	 * Remote Job Event로 전송되는 JobParameter Key name
	 * ex: jobParam-??? 
	 */
	String	PARAM_PREFIX				= "jobParam-";

	String	EVENT_JOB					= "_event_job_";									

	String	USER_ID						= "_user_id_";

	String	SUCCESS						= "success";

	String	FAILURE						= "failure";

	/**
	 * System property(java option) key name definition
	 * -Dglue.scheduler.server.port=8806
	 */
	String	SCHEDULER_SERVER_PORT		= "glue.scheduler.server.port";

	/**
	 * System property(java option) key name definition
	 * -Dglue.scheduler.server.address=127.0.0.1
	 */
	String	SCHEDULER_SERVER_ADDRESS	= "glue.scheduler.server.address";

	/**
	 * System property(java option) key name definition
	 * -Dglue.scheduler.server.targeturl=192.168.0.108:8806/glue-scheduler 
	 */
	String	SCHEDULER_SERVER_TARGETURL	= "glue.scheduler.server.targeturl";

	/**
	 * System property(java option) key name definition
	 * -Dglue.scheduler.server.urldecoder.charset=euc-kr 
	 */
	String	SCHEDULER_SERVER_URLDECODER_CHARSET		= "glue.scheduler.server.urldecoder.charset";
}
