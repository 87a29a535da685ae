/*
 * Pairs a Quartz trigger with a mutable state code and two string keys. key comes from the
 * trigger's group and name; jobKey uses PosJobWrapper's format, so it equals the key of the
 * wrapper for the trigger's job. Equality and hashing use key only.
 */
package com.zentalin.glue.scheduling.store;

import org.quartz.Trigger;

/**
 * <p>Trigger Inner Wrapper</p>
 * <p>
 */
public class PosTriggerWrapper {

    public Trigger trigger;
    /**
     * Every new wrapper starts as STATE_WAITING. The codes 0 to 7 below are plain ints, and
     * nothing here keeps state within that range.
     */
    public int state = STATE_WAITING;
    public String jobKey;
    public String key;

    public static final int STATE_WAITING = 0;
    public static final int STATE_ACQUIRED = 1;
    public static final int STATE_EXECUTING = 2;
    public static final int STATE_COMPLETE = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_BLOCKED = 5;
    public static final int STATE_PAUSED_BLOCKED = 6;
    public static final int STATE_ERROR = 7;

    
    public PosTriggerWrapper(Trigger trigger) {
        this.trigger = trigger;
        this.key = triggerKey(trigger);
        this.jobKey = PosJobWrapper.getJobNameKey(trigger.getJobName(), trigger.getJobGroup());
    }

    /**
     * Uses the caller's key as given, but still derives jobKey from the trigger.
     */
    public PosTriggerWrapper(Trigger trigger, String key) {
        this.trigger = trigger;
        this.key = key;
        this.jobKey = PosJobWrapper.getJobNameKey(trigger.getJobName(), trigger.getJobGroup());
    }

    static String triggerKey(Trigger trigger) {
        return buildKey(trigger.getName(), trigger.getGroup());
    }

    /**
     * Same layout as PosJobWrapper.getJobNameKey: group, then the separator, then name. Group "G"
     * with name "t1" gives "G_$x$x$_t1".
     */
    static String buildKey(String name, String group) {
        return new StringBuffer(String.valueOf(group)).append("_$x$x$_").
            append(name).toString();
    }

    public boolean equals(Object obj) {
        if (obj instanceof PosTriggerWrapper) {
            PosTriggerWrapper tw = (PosTriggerWrapper) obj;
            if (tw.key.equals(this.key)) {
                return true;
            }
        }

        return false;
    }

    public int hashCode() {
        return key.hashCode();
    }

    public Trigger getTrigger() {
        return trigger;
    }
}
