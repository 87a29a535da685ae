package com.zentalin.glue.scheduling;

import org.springframework.scheduling.quartz.CronTriggerBean;

/**
 * Cron 표현식을 이용하여 배치작업 스케쥴러의 Job 트리거링 시간을 정의하는 빈클래스 입니다. 
 * <p>
 */
public class PosCronTrigger extends CronTriggerBean {
}
