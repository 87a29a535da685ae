package com.zentalin.glue.scheduling;

/**
 * 스케쥴러시스템에서 사용되는 상수 값을 가지는 클래스입니다. 
 * <p>
 */
public class PosSchedulerConstants {

    /**
     * Protected so the class only holds constants but can still be subclassed.
     */
    protected PosSchedulerConstants() {}
    
    
    /** Job 실행시작 시간을 값으로 하는 key 값 */
    public static final String JOB_START_TIME = "_job_start_time_";
    /** Job 실행종료 시간을 값으로 하는 key 값 */
    public static final String JOB_END_TIME = "_job_end_time_";

    /**
     * Keys are matched as plain strings. Changing a value breaks any lookup or stored data that
     * uses the old one.
     */
    public static final String SCHEDULER_ID = "scheduler";
    public static final String REQUEST_ID = "request_id";
    public static final String JOB_NAME = "job_name";
    public static final String TRIGGER_NAME = "trigger_name";
    /**
     * 클라이언트 아이피를 나타내는 상수 값
     */
    public static final String CLIENT_IP = "client_ip";    
    
    /**
     * 스케쥴링 작업 성공 상수 값
     */
    public static final String SUCCESS = "success";

    /**
     * 스케쥴링 작업 실패 상수 값
     */
    public static final String FAILURE = "failure";

    /** 스케줄러서버와 클라이언트간의 연결포트를 나타내는 프로퍼티 key 값 */
    public static final String SCHEDULER_SERVER_PORT = "glue.scheduler.server.port";
    
    /** 스케줄러서버의 target url을 나타내는 프로퍼티 key 값 */
    public static final String SCHEDULER_SERVER_TARGETURL = "glue.scheduler.server.targeturl";
     
    /** 배치작업의 파라미터를 표시하는 상수 값 */
    public static final String PARAM_PREFIX = "jobParam-";
    
    public static final String EVENT_JOB = "_event_job_";
    public static final String USER_ID = "_user_id_";
    
    /** 스케쥴러서버와 클라이언트간의 연결에서 사용할 charset 정보의 키 값 */
    public static final String SCHEDULER_SERVER_URLDECODER_CHARSET = "glue.scheduler.server.urldecoder.charset";
    
}
