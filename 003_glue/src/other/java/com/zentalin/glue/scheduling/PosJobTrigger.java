package com.zentalin.glue.scheduling;

import org.springframework.scheduling.quartz.SimpleTriggerBean;

/**
 * Interval을 두고 배치작업 스케쥴러의 Job이 실행되는 것을 정의하는 빈클래스 입니다. 
 * <p>
 */
public class PosJobTrigger extends SimpleTriggerBean {
}
