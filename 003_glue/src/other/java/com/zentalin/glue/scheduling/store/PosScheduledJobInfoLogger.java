/*
 * Acts as a Quartz job listener that records each job run as a row in
 * GLUE_SCH_FIRED_TRIGGER_HISTORY. Before the job runs, jobToBeExecuted draws a sequence key,
 * stores it in the execution context and inserts a row in state RUNNIG. After the run,
 * jobWasExecuted reads that key back from the same context and updates the row to COMPLETED or
 * ERROR. Each step runs in its own transaction through the injected transaction manager, and
 * failures are logged rather than rethrown. afterPropertiesSet requires both dao and
 * transactionManager to be set before use.
 */
package com.zentalin.glue.scheduling.store;

import com.zentalin.glue.dao.PosGenericDao;
import com.zentalin.glue.dao.vo.PosParameter;
import com.zentalin.glue.scheduling.PosSchedulerException;
import com.zentalin.glue.transaction.PosTransactionManager;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.Timestamp;
import java.util.HashMap;

import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.springframework.beans.factory.InitializingBean;

public class PosScheduledJobInfoLogger
    implements JobListener, InitializingBean {

    protected PosGenericDao dao;

    protected PosTransactionManager transactionManager;

    protected PosLog log = PosLogFactory.getLogger(this.getClass());

    /**
     * Context key under which the generated history row id is kept between the before-run and
     * after-run callbacks.
     */
    protected static final String RESULT = "__ReSuLt__";

    protected static final String ROW_KEY = "__primary_key__";

    // value of GLUE_SCH_FIRED_TRIGGER_HISTORY.STATE
    protected static final String RUNNIG = "RUNNIG";
    protected static final String COMPLETE = "COMPLETED";
    protected static final String ERROR = "ERROR";

    // value of GLUE_SCH_FIRED_TRIGGER_HISTORY.RESULT_FLAG
    protected static final String SUCCESS = "S";
    protected static final String FAILURE = "F";
    
    /**
     * Eighteen positional placeholders. The insert builder below must set exactly eighteen values,
     * indexes 0 to 17, in table column order.
     */
    private static final String INSERT_SQL = "insert into GLUE_SCH_FIRED_TRIGGER_HISTORY values(?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?)";
    private static final String SELECT_SQL = "select * from GLUE_SCH_FIRED_TRIGGER_HISTORY where request_id = ?";
    private static final String UPDATE_SQL = "update GLUE_SCH_FIRED_TRIGGER_HISTORY set state=?, result_flag=?, start_time=?, end_time=?, last_update_timestamp=? where request_id = ?";
    
    private static final String SEQUENCE_NAME = "SQ_GLUE_SCH_FI_TIG_HIS";


    public PosScheduledJobInfoLogger() {
        log.logInfo(
            "ScheduledJob Info Logger is initialized...");
    }

    public String getName() {
        return this.getClass().getName();
    }


    public void jobToBeExecuted(JobExecutionContext context) {
    	log.logDebug(new StringBuffer("full name:").append(context.getJobDetail().getFullName()).toString());
    	log.logDebug(new StringBuffer("simple name:").append(context.getJobDetail().getName()).toString());
    	log.logDebug(new StringBuffer("job description:").append(context.getJobDetail().getDescription()).toString());
    	
        // insert the history row in state 'RUNNIG'
        try {
        	transactionManager.startTransaction();
            createJobInformationRow(context);
            transactionManager.commit();
        }
        catch (Throwable e) {
        	transactionManager.rollback();
            log.logError("Fail to log scheduled job information - " +
                                 e.getMessage(), e);
        }
        finally {
        	// Runs whether the commit succeeded or was rolled back.
        	transactionManager.clearTransactionStatus();
        }
        log.logInfo("Job will be executed..:" + context.getJobDetail().getFullName());
    }

    public void jobExecutionVetoed(JobExecutionContext context) {
        log.logInfo("Job was vetoed..:" +
                            context.getJobDetail().getFullName());
    }

    /**
     * Relies on jobToBeExecuted having run with the same context, because the row key is read from
     * it. If that insert failed, the update finds no row, and the exception raised is caught and
     * logged here.
     */
    public void jobWasExecuted(JobExecutionContext context,
                               JobExecutionException e) {
        try {
        	transactionManager.startTransaction();
            this.updateScheduledJobInformation(context, e);
            transactionManager.commit();
        }
        catch (Throwable t) {
        	transactionManager.rollback();
            log.logError("Fail to log scheduled job information - " +
                                 t.getMessage(), t);
        }
        finally {
        	transactionManager.clearTransactionStatus();
        }
    }

    protected int updateScheduledJobInformation(
        JobExecutionContext context, JobExecutionException e) throws PosSchedulerException {

        // Null when the before-run insert never stored a key; the update then matches no row.
        String key = (String)context.get(ROW_KEY);
        
        // success : "S", fail : "F"
        String flag = e == null ? SUCCESS : FAILURE;
        
        // set COMPLETE or ERROR
        String status = e == null ? COMPLETE : ERROR;
        
        PosParameter param = new PosParameter();
        // Starts at -1 so that the first ++index gives 0. The six values fill indexes 0 to 5,
        // matching UPDATE_SQL's placeholders in order: state, result_flag, start_time, end_time,
        // last_update_timestamp, request_id.
        int index = -1;
        
        int updatedCount = 0;
        
        param.setValueParamter(++index, status);//STATE
        param.setValueParamter(++index, flag);//RESULT_FLAG
        // Start and end times are read from the context under these keys, so they hold whatever
        // was placed there.
        param.setValueParamter(++index, context.get("_job_start_time_"));
        param.setValueParamter(++index, context.get("_job_end_time_"));
        param.setValueParamter(++index, new Timestamp(System.currentTimeMillis()));
        param.setValueParamter(++index, key);//REQUEST_ID
        
        //execute update
    	updatedCount = this.dao.updateByQueryStatement(UPDATE_SQL, param);
    	// Zero updated rows means no history row exists for this key. The exception message
    	// gathers job, trigger, flag, state and data map so the lost run can still be traced in
    	// the log.
    	if(updatedCount < 1){
    		Trigger trigger = context.getTrigger();
    	    JobDetail job = context.getJobDetail();
    	    
    	    HashMap map = new HashMap();
    	    map.put("JobStartTime", context.get("_job_start_time_"));
    	    map.put("JobEndTime", context.get("_job_end_time_"));
    	    map.put("JobName", job.getName());
    	    map.put("JobGroup", job.getGroup());
    	    map.put("TriggerName", trigger.getName());
    	    map.put("TriggerGroup", trigger.getGroup());
    	    map.put("ResultFlag", flag);
    	    map.put("STATE", status);
    	    map.put("JobDataMap", context.getJobDetail().getJobDataMap().getWrappedMap());
    	    throw new PosSchedulerException(
    	            new StringBuffer(300).append("Cannot find created ROW, request id[").
    	            append(key).append("], ").append("JobInformation:").append(map).
    	            toString());
    	}
    	
    	log.logInfo(
    			new StringBuffer("Request ID [").append(key).
    			append("] Job was successfully saved to Glue History Table").
    			toString());
        
    	return updatedCount;
    }


    private int createJobInformationRow(JobExecutionContext context) throws SchedulerException, IOException {
    	PosParameter param = createParameterForInsertFromJobContext(context);
    	
    	int insetedCount = this.dao.insertByQueryStatement(INSERT_SQL, param);
    	
    	return insetedCount;
    }

    protected PosParameter createParameterForInsertFromJobContext(JobExecutionContext context)
        throws SchedulerException, IOException {

        Trigger trigger = context.getTrigger();
        JobDetail job = context.getJobDetail();

        JobDataMap data = context.getMergedJobDataMap();
        String triggerName = trigger.getName();
        // The requestor override applies only when the merged map has entries and "_user_id_" is
        // non-empty. Otherwise the trigger's own name is stored.
        if (data != null && data.size() > 0) {
        	String requestor = data.getString("_user_id_");
        	if(requestor != null && !"".equals(requestor)){
        		// Records the requesting user id in the TRIGGER_NAME column, so the history row
        		// shows who asked for the run.
        		triggerName = requestor;
        		log.logDebug(new StringBuffer("Requestor -> ").append(requestor).toString());
        	}
        }

        // One time reading feeds all three timestamp columns below, so they hold identical values.
        long currentTimeMillis = System.currentTimeMillis();
                
        // An empty map stores null instead of a serialized blob. Serializing strips transient
        // data from a copy, leaving the merged map intact.
        byte[] serializedData = data.getWrappedMap().size()==0?null:serializeJobData(new JobDataMap(data.getWrappedMap())).toByteArray();
        
        // The key is drawn before the insert and put in the context under ROW_KEY. jobWasExecuted
        // uses it later as the request_id to update.
        String primaryKey = this.dao.getSequence().getNextStringValue(SEQUENCE_NAME);
        context.put(ROW_KEY, primaryKey);
        
        // makes value
        PosParameter param = new PosParameter();
        // Positional values from index 0 to 17, one per INSERT_SQL placeholder. Adding or moving a
        // column means changing this sequence in step with the table.
        int index = -1;
        param.setValueParamter(++index, primaryKey);
        
        // This value is a fixed literal that does not come from the context.
        param.setValueParamter(++index, "E_ID");
        param.setValueParamter(++index, context.getScheduler().getSchedulerInstanceId());
        param.setValueParamter(++index, triggerName);
        param.setValueParamter(++index, trigger.getGroup());
        param.setValueParamter(++index, job.getName());
        param.setValueParamter(++index, job.getGroup());
        // Boolean properties are stored as "Y" or "N" through getBooleanFlag.
        param.setValueParamter(++index, getBooleanFlag(trigger.isVolatile()));
        param.setValueParamter(++index, getBooleanFlag(job.isStateful()));
        param.setValueParamter(++index, getBooleanFlag(job.requestsRecovery()));
        // New rows start in state RUNNIG, which the update step later replaces with COMPLETED or
        // ERROR.
        param.setValueParamter(++index, RUNNIG);
        param.setValueParamter(++index, null);
        
        param.setValueParamter(++index, trigger.getNextFireTime());
        param.setValueParamter(++index, new Timestamp(currentTimeMillis));
        param.setValueParamter(++index, null);
        param.setValueParamter(++index, new Timestamp(currentTimeMillis));
        param.setValueParamter(++index, new Timestamp(currentTimeMillis));
        // Null when the merged map is empty; otherwise the serialized copy's bytes.
        param.setValueParamter(++index, serializedData);
		
        return param;
    }

    private String getBooleanFlag(boolean bo) {
        return bo ? "Y" : "N";
    }

    public void setDao(PosGenericDao dao) {
        this.dao = dao;
    }

    public void setTransactionManager(PosTransactionManager transactionManager){
    	this.transactionManager = transactionManager;
    }
    
    /**
     * Fails at startup with a message naming the missing property, rather than failing with a null
     * at the first job run.
     */
    public void afterPropertiesSet() throws Exception {
        if (this.dao == null) {
            throw new PosSchedulerException(
                new StringBuffer("Set property 'dao' in ").append(getName()).
                toString());
        }
        if (this.transactionManager == null) {
            throw new PosSchedulerException(
                new StringBuffer("Set property 'transactionManager' in ").append(getName()).
                toString());
        }        
    }

    protected ByteArrayOutputStream serializeJobData(JobDataMap jobDataMap)
        throws IOException {
    	// removeTransientData changes the map it is given, which is why the caller passes a fresh
    	// copy.
    	if(jobDataMap != null){
    		jobDataMap.removeTransientData();
    		return serializeObject(jobDataMap);
    	}else{
    		return serializeObject(null);
    	}
    }

    protected ByteArrayOutputStream serializeObject(Object obj)
        throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // A null object yields an empty stream, so toByteArray gives zero bytes rather than a
        // serialized null.
        if (obj != null) {
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject(obj);
            out.flush();
        }
        return bos;
    }
    
}
