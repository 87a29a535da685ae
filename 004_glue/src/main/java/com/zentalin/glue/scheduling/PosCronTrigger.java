/*
 * Subclasses Spring's Quartz cron trigger bean, adding only a serialization id.
 */
package com.zentalin.glue.scheduling;

import org.springframework.scheduling.quartz.CronTriggerBean;

public class PosCronTrigger extends CronTriggerBean {

	private static final long	serialVersionUID	= -1246570652572182056L;

}
