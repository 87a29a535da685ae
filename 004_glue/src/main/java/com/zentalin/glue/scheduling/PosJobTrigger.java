/*
 * Subclasses Spring's Quartz simple trigger bean, adding only a serialization id.
 */
package com.zentalin.glue.scheduling;

import org.springframework.scheduling.quartz.SimpleTriggerBean;

public class PosJobTrigger extends SimpleTriggerBean{

	private static final long	serialVersionUID	= 653826707451075560L;

}
