/*
 * Records every Quartz job firing as a row in a history table. Before a job runs, it takes a
 * request id from a sequence, stores it in the execution context and inserts a row in running
 * state. That row holds the trigger and job names, Y/N flags, timestamps and the serialized job
 * data map. After the job, the row is found again by that request id and updated to completed or
 * error, with start and end times read from the context. Each write runs in its own transaction,
 * always cleared in finally. Failures are logged and rolled back, never propagated to the
 * scheduler.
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
import java.util.Map;

import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.springframework.beans.factory.InitializingBean;

public class PosScheduledJobInfoLogger implements JobListener, InitializingBean {

	protected PosLog log = PosLogFactory.getLogger(this.getClass());

	protected PosGenericDao dao;
	protected PosTransactionManager transactionManager;

	protected static final String RESULT_KEY = "__ReSuLt__";
	/**
	 * Context key that links the two callbacks: buildHistoryParameter stores the request id under
	 * it, and updateTriggerHistory reads it back from the same context.
	 */
	protected static final String PRIMARY_KEY_KEY = "__primary_key__";
	protected static final String STATE_RUNNING = "RUNNIG";
	protected static final String STATE_COMPLETED = "COMPLETED";
	protected static final String STATE_ERROR = "ERROR";
	protected static final String FLAG_SUCCESS = "S";
	protected static final String FLAG_FAILURE = "F";

	/**
	 * The statement has no column list, so the 20 placeholders must be bound in table column
	 * order; buildHistoryParameter binds exactly 20 values.
	 */
	private static final String INSERT_HISTORY_SQL = "insert into GLUE_SCH_FIRED_TRIGGER_HISTORY "
			+ "values(?,?,?,?,?, "
			+ "?,?,?,?,?, "
			+ "?,?,?,?,?, "
			+ "?,?,?,?,?)";
		/**
		 * Six placeholders, bound in this order by updateTriggerHistory; the sixth, request_id,
		 * selects the row that the insert created.
		 */
		private static final String UPDATE_HISTORY_SQL = "update GLUE_SCH_FIRED_TRIGGER_HISTORY "
			+ "set "
			+ "state=?, "
			+ "result_flag=?, "
			+ "start_time=?, "
			+ "end_time=?, "
			+ "last_update_timestamp=? "
			+ "where request_id = ?";
	
	private static final String HISTORY_SEQUENCE_NAME = "SQ_GLUE_SCH_FI_TIG_HIS";


	public PosScheduledJobInfoLogger() {
		super();
		log.logInfo("ScheduledJob Info Logger is initialized...");
	}

	/**
	 * Quartz registers and looks up listeners by this name; every instance of this class reports
	 * the same class name.
	 */
	public String getName() {
		return this.getClass().getName();
	}

	public void jobToBeExecuted(JobExecutionContext context) {
		if (log.isDebugEnabled()) {
			log.logDebug(new StringBuffer("full name:").append(context.getJobDetail().getFullName()).toString());
			log.logDebug(new StringBuffer("simple name:").append(context.getJobDetail().getName()).toString());
			log.logDebug(new StringBuffer("job description:").append(context.getJobDetail().getDescription()).toString());

		}

		try {
			transactionManager.startTransaction();
			insertTriggerHistory(context);
			transactionManager.commit();
		} catch (Throwable t) {
			log.logError(new StringBuffer("Fail to log scheduled job information - ").append(t.getMessage()).toString(), t);
			try {
				transactionManager.rollback();
			} catch (Exception e1) {
				log.logError(new StringBuffer("Cannot rollback transaction:").append(e1.getMessage()).toString());
			}
		} finally {
			// Runs on success and failure alike, so the transaction manager holds no status for
			// this thread when jobWasExecuted starts its own transaction.
			transactionManager.clearTransactionStatus();
		}

		log.logInfo(new StringBuffer("Job will be executed..:").append(context.getJobDetail().getFullName()).toString());

	}

	public void jobExecutionVetoed(JobExecutionContext context) {
		log.logInfo(new StringBuffer("Job was vetoed..:").append(context.getJobDetail().getFullName()).toString());
	}

	/**
	 * A null jobException marks success. Any failure in the update, including the missing-row
	 * exception below, is caught here, logged and rolled back.
	 */
	public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {

		try {

			transactionManager.startTransaction();
			updateTriggerHistory(context, jobException);
			transactionManager.commit();

		} catch (Throwable t) {

			log.logError(new StringBuffer("Fail to log scheduled job information - ").append(t.getMessage()).toString(), t);
			try {
				transactionManager.rollback();
			} catch (Exception e1) {
				log.logError(new StringBuffer("Cannot rollback transaction:").append(e1.getMessage()).toString());
			}
		} finally {
			transactionManager.clearTransactionStatus();
		}
	}

	protected int updateTriggerHistory(JobExecutionContext context, JobExecutionException jobException) throws PosSchedulerException {

		// Null when jobToBeExecuted failed before storing a key; request_id = NULL matches no row
		// in SQL, so the update then reports zero rows.
		String primaryKey = (String) context.get(PRIMARY_KEY_KEY);
		String resultFlag = jobException == null ? FLAG_SUCCESS : FLAG_FAILURE;
		String state = jobException == null ? STATE_COMPLETED : STATE_ERROR;

		// Starting at -1 makes each ++position yield the 0-based indexes 0 to 5, one per
		// placeholder in order.
		int position = -1;

		PosParameter parameter = new PosParameter();
		parameter.setValueParamter(++position, state);
		parameter.setValueParamter(++position, resultFlag);
		// Start and end times come only from context entries under these keys; with no entry, null
		// is bound.
		parameter.setValueParamter(++position, context.get("_job_start_time_"));
		parameter.setValueParamter(++position, context.get("_job_end_time_"));
		parameter.setValueParamter(++position, new Timestamp(System.currentTimeMillis()));
		parameter.setValueParamter(++position, primaryKey);

		int updated = dao.updateByQueryStatement(UPDATE_HISTORY_SQL, parameter);

		// Zero rows means the insert never happened or was rolled back. The exception message
		// carries job, trigger, state and data map, so the firing can still be traced from the
		// log.
		if (updated < 1) {

			Trigger trigger = context.getTrigger();
			JobDetail jobDetail = context.getJobDetail();

			Map infos = new HashMap();
			infos.put("JobStartTime", context.get("_job_start_time_"));
			infos.put("JobEndTime", context.get("_job_end_time_"));
			infos.put("JobName", jobDetail.getName());
			infos.put("JobGroup", jobDetail.getGroup());
			infos.put("TriggerName", trigger.getName());
			infos.put("TriggerGroup", trigger.getGroup());
			infos.put("ResultFlag", resultFlag);
			infos.put("STATE", state);
			infos.put("JobDataMap", context.getJobDetail().getJobDataMap().getWrappedMap());

			StringBuffer buffer = new StringBuffer(300).append("Cannot find created ROW, ").append("request id[").append(primaryKey).append(
					"]").append(", JobInformation:").append(infos);
			throw new PosSchedulerException(buffer.toString());

		}
		log.logInfo(new StringBuffer("Request ID [").append(primaryKey).append("] Job was successfully saved to Glue History Table").toString());

		return updated;

	}

	protected int insertTriggerHistory(JobExecutionContext context) throws SchedulerException, IOException {


			PosParameter parameter = buildHistoryParameter(context);

		return dao.insertByQueryStatement(INSERT_HISTORY_SQL, parameter);

	}

	/**
	 * Besides building the row, this stores the request id in the context, which
	 * updateTriggerHistory needs later; it must run first.
	 */
	protected PosParameter buildHistoryParameter(JobExecutionContext context) throws SchedulerException, IOException {

		Trigger trigger = context.getTrigger();
		JobDetail jobDetail = context.getJobDetail();
		JobDataMap dataMap = context.getMergedJobDataMap();
		String triggerName = trigger.getName();

		// A non-empty "_user_id_" replaces the trigger's own name in the trigger name column, so
		// the column holds the requester. The Trigger object keeps its name.
		if (dataMap != null && dataMap.size() > 0) {
			String userId = dataMap.getString("_user_id_");
			if (userId != null && !"".equals(userId)) {
				triggerName = userId;

				if (log.isDebugEnabled())
					log.logDebug(new StringBuffer("Requestor -> ").append(userId).toString());
			}
		}

		// One captured time fills three timestamp columns, so they hold exactly the same value.
		long dlvTime = System.currentTimeMillis();

		// An empty map stores a null column instead of a serialized empty map.
		byte[] serializedJobDataMap = dataMap.getWrappedMap().size() == 0 ? null : serializeJobDataMap(dataMap).toByteArray();

		// The sequence value is the row's primary key and the only link to the later update.
		String primaryKey = dao.getSequence().getNextStringValue(HISTORY_SEQUENCE_NAME);
		context.put(PRIMARY_KEY_KEY, primaryKey);

		int position = -1;

		PosParameter parameter = new PosParameter();
		parameter.setValueParamter(++position, primaryKey);
		parameter.setValueParamter(++position, "E_ID");
		parameter.setValueParamter(++position, context.getScheduler().getSchedulerInstanceId());
		parameter.setValueParamter(++position, triggerName);
		parameter.setValueParamter(++position, trigger.getGroup());
		parameter.setValueParamter(++position, jobDetail.getName());
		parameter.setValueParamter(++position, jobDetail.getGroup());
		// Booleans are stored as "Y" or "N" through toFlag.
		parameter.setValueParamter(++position, toFlag(trigger.isVolatile()));
		parameter.setValueParamter(++position, toFlag(jobDetail.isStateful()));

		parameter.setValueParamter(++position, toFlag(jobDetail.requestsRecovery()));
		parameter.setValueParamter(++position, STATE_RUNNING);
		parameter.setValueParamter(++position, null);

		parameter.setValueParamter(++position, trigger.getNextFireTime());
		parameter.setValueParamter(++position, new Timestamp(dlvTime));

		parameter.setValueParamter(++position, null);
		parameter.setValueParamter(++position, new Timestamp(dlvTime));
		parameter.setValueParamter(++position, new Timestamp(dlvTime));
		parameter.setValueParamter(++position, serializedJobDataMap);
		// System.getProperty returns null when a property is unset, so these columns may be null.
		parameter.setValueParamter(++position, System.getProperty("glue.scheduler.server.address"));
		parameter.setValueParamter(++position, System.getProperty("glue.scheduler.server.port"));

		return parameter;
	}

	protected String toFlag(boolean bValue) {
		return bValue ? "Y" : "N";
	}

	public void setDao(PosGenericDao dao) {
		this.dao = dao;
	}

	public void setTransactionManager(PosTransactionManager transactionManager) {
		this.transactionManager = transactionManager;
	}

	/**
	 * Spring calls this after injecting properties. A missing dao or transactionManager fails
	 * startup here instead of failing on the first job firing.
	 */
	public void afterPropertiesSet() throws Exception {

		if (this.dao == null) {
			throw new PosSchedulerException(new StringBuffer("Set property 'dao' in ").append(getName()).toString());
		}

		if (this.transactionManager == null) {
			throw new PosSchedulerException(new StringBuffer("Set property 'transactionManager' in ").append(this.getName()).toString());
		}

	}

	/**
	 * removeTransientData runs on the map passed in, which is the context's merged map, before it
	 * is written.
	 */
	protected ByteArrayOutputStream serializeJobDataMap(JobDataMap jobDataMap) throws IOException {

		if (jobDataMap != null) {
			jobDataMap.removeTransientData();

			return serialize(jobDataMap);
		} else {
			return serialize(null);
		}

	}

	/**
	 * A null object yields an empty buffer of zero bytes. flush is needed so bytes buffered inside
	 * ObjectOutputStream reach the array before the caller's toByteArray.
	 */
	protected ByteArrayOutputStream serialize(Object obj) throws IOException {

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		if (obj != null) {
			ObjectOutputStream out = new ObjectOutputStream(buffer);
			out.writeObject(obj);
			out.flush();
		}

		return buffer;

	}

}
