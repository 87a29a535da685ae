/*
 * Starts scheduled work in one of two ways. fireJob passes the job bean name found in the context
 * to the scheduler bean. executeJobScheduler loads a named class on a new daemon thread, creates
 * an instance and calls a no-argument method on it, then returns without waiting. doProcess picks
 * between the two.
 */
package com.zentalin.glue.component;

import java.lang.reflect.Method;

import com.zentalin.glue.PosException;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.scheduling.PosSchedulerConstants;
import com.zentalin.glue.scheduling.PosSchedulerException;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

/**
 *  scheduler component
 *
 */
public class PosJobScheduler extends PosComponentImpl {
	
	// singleton pattern
	private static PosJobScheduler instance = new PosJobScheduler();
	private com.zentalin.glue.scheduling.PosJobScheduler scheduler;
	
	private PosLog log;

	static Class ownClass;

	public PosJobScheduler() {
		// The lookup happens once per instance; the static instance does it when the class is
		// first initialised.
		this.scheduler = (com.zentalin.glue.scheduling.PosJobScheduler) beanFactory.getBeanObject(PosSchedulerConstants.SCHEDULER_ID);
		Class clz = ownClass;
		if (ownClass == null) {
			try {
				ownClass = Class.forName("com.zentalin.glue.component.PosJobScheduler");
				clz = ownClass;
			} catch (ClassNotFoundException cnfe) {
				throw new NoClassDefFoundError(cnfe.getMessage());
			}
		}
		this.log = PosLogFactory.getLogger(clz);
	}

	public static PosJobScheduler getInstance() {
		return PosJobScheduler.instance;
	}
	
	// entry point 
	public PosContext doProcess(PosContext ctx) {
		// A step that names no job bean but a class and method runs that method instead.
		if (ctx.get(JOB_DETAIL_BEAN_NAME) == null && ctx.get("JobClassName") != null) {
			return executeJobScheduler(ctx);
		}
		return fireJob(ctx);
	}
	
	public PosContext fireJob(PosContext ctx) {

		String jobBeanName = (String)ctx.get(JOB_DETAIL_BEAN_NAME);
		
		if(jobBeanName == null) {
			throw new PosSchedulerException("Cannot find [" + JOB_DETAIL_BEAN_NAME + "] at PosContext");
		}
		
		log.logInfo(new StringBuffer("Job Detail Bean Name : [").append(jobBeanName).append("]").toString());
		
		
		scheduler.fireJob(jobBeanName);
		
		return ctx;
	}

	public PosContext executeJobScheduler(PosContext ctx) {

		if (log.isDebugEnabled()) {
			log.logDebug("executeJobScheduler method is called.");
		}

		try {
			// Both values are expected as String arrays and only their first elements are used;
			// another type raises a ClassCastException, which the catch below turns into a
			// PosException.
			final String[] className = (String[]) ctx.get("JobClassName");
			final String[] methodName = (String[]) ctx.get("JobMethodName");

			if (log.isDebugEnabled()) {
				log.logDebug("className=" + (className != null ? className[0] : null));
				log.logDebug("methodName=" + (methodName != null ? methodName[0] : null));
			}

			// All four checks must pass: both arrays are present, and both first elements are
			// non-null and non-empty. Otherwise nothing runs and the context is returned
			// unchanged.
			if ((className != null && methodName != null) && (className[0] != null && methodName[0] != null) && (!"".equals(className[0]) && !"".equals(methodName[0]))) {
				Thread thr = new Thread(new Runnable() {
					public void run(){	
						try {
							Class clz = Thread.currentThread().getContextClassLoader().loadClass(className[0]);
	
							Object obj = clz.newInstance();
							try {
								// A null parameter list selects the no-argument method declared on
								// the class itself, not an inherited one.
								Method method = clz.getDeclaredMethod(methodName[0], null);
								
								method.invoke(obj, null);
							} catch(Exception e) {
								throw new PosException(new StringBuffer("Job Scheduler class is not loaded! -").append(e.getMessage()).toString(), e);
							}
						} catch (Exception e1) {
							// This catch also receives the PosException from the inner catch, so a
							// failing method ends up wrapped twice; either way the exception ends
							// the thread and never reaches the caller.
							throw new PosException(new StringBuffer("Job Scheduler is not run! -").append(e1.getMessage()).toString(), e1);
						}
					}
				});
				// against class loader thread customize
				thr.setContextClassLoader(Thread.currentThread().getContextClassLoader());
				// As a daemon, the thread does not keep the JVM running at shutdown.
				thr.setDaemon(true);
				thr.start();
	
				if (log.isDebugEnabled()) {
					log.logDebug("Thread.currentThread()="+ Thread.currentThread().getName());
					log.logDebug("Job Scheduler were executed");
				}
			}
		} catch (Exception e) {
		    // Only the message is carried into the new exception; the original is not attached as
		    // its cause.
		    throw new PosException(new StringBuffer("Job Scheduler do not start! - ").append(e.getMessage()).toString());
		}
		
		return ctx;
	}		
}  //end class
