/*
 * Asks a remote scheduler to run a job by handing a job definition to a PosJobEventSender bean,
 * and stores the sender's reply in the context. The bean name and the context keys for job log
 * number, job name, server IP and port all come from properties. Each context value may be a
 * String or a String array, of which only the first element is used.
 */
package com.zentalin.glue.biz.activity;

import com.zentalin.glue.PosException;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.scheduling.remote.PosJobDefinition;
import com.zentalin.glue.scheduling.remote.PosJobEventSender;

public class PosFireJob extends PosActivity {

    /*
     * (non-Javadoc)
     * 
     * @see com.zentalin.glue.biz.activity.PosActivity#runActivity(com.zentalin.glue.context.PosContext)
     */
    public String runActivity(PosContext ctx) {

        // The bean is looked up by the name given in the sender property; a missing bean is
        // reported as a configuration error.
        PosJobEventSender sender = (PosJobEventSender) PosContext
            .getBeanFactory().getBeanObject(getProperty("sender"));
        if (sender == null) {
            throw new PosException("check applicationContext.xml.");
        }

        String jobLogNo = null;
        String jobName = null;

        String remoteHostIp = null;
        String remoteHostPort = null;

        String result = null;
        String resultKey = null;

        Object jobLogNoObj = ctx.get(getProperty("job-log-no"));
        if (jobLogNoObj == null) {
            // A missing job log number is sent as "-1".
            jobLogNo = "-1";
        } else {
            if (jobLogNoObj instanceof String[]) {
                jobLogNo = ((String[]) jobLogNoObj)[0];
            } else {
                jobLogNo = (String) jobLogNoObj;
            }
        }

        Object jobNameObj = ctx.get(getProperty("job-name"));
        if (jobNameObj instanceof String[]) {
            jobName = ((String[]) jobNameObj)[0];
        } else {
            jobName = (String) jobNameObj;
        }

        Object remoteHostIpObj = ctx.get(getProperty("server-ip"));
        if (remoteHostIpObj instanceof String[]) {
            remoteHostIp = ((String[]) remoteHostIpObj)[0];
        } else {
            remoteHostIp = (String) remoteHostIpObj;
        }

        Object remoteHostPortObj = ctx.get(getProperty("server-port"));
        if (remoteHostPortObj instanceof String[]) {
            remoteHostPort = ((String[]) remoteHostPortObj)[0];
        } else {
            remoteHostPort = (String) remoteHostPortObj;
        }

        logger.logInfo(new StringBuffer().append("job-log-no - [").append(
            jobLogNo).append("]").toString());
        logger.logInfo(new StringBuffer().append("job-name - [").append(jobName)
            .append("]").toString());
        logger.logInfo(new StringBuffer()
            .append("scheduler server - [http://").append(remoteHostIp).append(
                ":").append(remoteHostPort).append("/glue-scheduler]")
            .toString());

        // The address handed to the sender is IP, colon, port and "/glue-scheduler"; for example,
        // host "host1" and port "9000" give "host1:9000/glue-scheduler".
        result = sender.sendJobEvent(new PosJobDefinition(jobLogNo, jobName),
            new StringBuffer().append(remoteHostIp).append(":").append(
                remoteHostPort).append("/glue-scheduler").toString());

        resultKey = getProperty("resultkey");
        // Without resultkey the reply is stored under the job name plus "_call_result", for
        // example "dailyBatch_call_result".
        if (resultKey == null) {
            resultKey = new StringBuffer().append(jobName).append(
                "_call_result").toString();
        }
        ctx.put(resultKey, result);

        return "success";
    }
}
