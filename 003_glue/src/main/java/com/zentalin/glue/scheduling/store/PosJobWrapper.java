/*
 * Wraps a Quartz JobDetail with a string key built from its group and name. Equality and hashing
 * use that key alone, so two wrappers for the same group and name count as one entry in a set or
 * map.
 */
package com.zentalin.glue.scheduling.store;

import org.quartz.JobDetail;

public class PosJobWrapper {
    public JobDetail jobDetail;
    public String key;

    public PosJobWrapper(JobDetail jobDetail) {
        this.jobDetail = jobDetail;
        key = getJobNameKey(jobDetail);
    }

    public PosJobWrapper(JobDetail jobDetail, String key) {
        this.jobDetail = jobDetail;
        this.key = key;
    }

    /**
     * Puts the group first, and String.valueOf turns a null group into "null". Group "DEFAULT"
     * with name "report" gives "DEFAULT_$x$x$_report". The two-string overload below builds the
     * same text, so keys made either way match.
     */
    public static String getJobNameKey(JobDetail jobDetail) {
        return new StringBuffer(String.valueOf(jobDetail.getGroup())).
            append("_$x$x$_").
            append(jobDetail.getName()).toString();
    }

    public static String getJobNameKey(String jobName, String groupName) {
        return new StringBuffer(String.valueOf(groupName)).append("_$x$x$_").
            append(jobName).toString();
    }

    public boolean equals(Object obj) {
        if (obj instanceof PosJobWrapper) {
            PosJobWrapper jw = (PosJobWrapper)obj;
            if (jw.key.equals(this.key)) {
                return true;
            }
        }
        return false;
    }

    public int hashCode() {
        return key.hashCode();
    }
}
