/*
 * Runs scheduled jobs as a factory component. Through doProcess, fireJob takes a job bean name
 * from the context and hands it to a scheduling.PosJobScheduler that this singleton creates once.
 * Separately, executeJobScheduler loads a class by name and calls a no-argument method on a new
 * daemon thread, then returns the context at once. Only the first entry of each name array is
 * used.
 */
package com.zentalin.glue.component;

import com.zentalin.glue.PosException;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.scheduling.PosSchedulerException;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * Posdata Glue Job Scheduler
 * - 스케쥴러 잡 실행 컴포넌트
 * 
 */
public class PosJobScheduler extends PosComponentImpl {
	
	/**
	 * Eager singleton, so the scheduler and logger below exist before any caller gets the
	 * instance.
	 */
	private static PosJobScheduler instance = new PosJobScheduler();
	
	private PosLog log;
	
	/**
	 * One scheduler shared by every fireJob call on the singleton.
	 */
	private com.zentalin.glue.scheduling.PosJobScheduler scheduler;
	
	
	public static PosJobScheduler getInstance() {
		return instance;
	}
	
	public PosJobScheduler() {
		scheduler = new com.zentalin.glue.scheduling.PosJobScheduler();
		log = PosLogFactory.getLogger(PosJobScheduler.class);
	}
	
	/** 
	 * Posdata Message Processing 로직
	 */
	public PosContext doProcess(PosContext ctx) {
		return fireJob(ctx);
	}
	
	/**
	 * 잡 실행
	 * @param ctx
	 * @return
	 */
	public PosContext fireJob(PosContext ctx) {
		
		String jobDetailBeanName = (String)ctx.get(JOB_DETAIL_BEAN_NAME);
		
		// No bean name means no job to fire, so this fails before reaching the scheduler.
		if (jobDetailBeanName == null) {
			throw new PosSchedulerException("\ucee8\ud14d\uc2a4\ud2b8\uc5d0 JobDetailBeanName\uc774 \uc124\uc815\ub418\uc5b4 \uc788\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.\n ctx.put(PosConstants.JOB_DETAIL_BEAN_NAME, \"job detail bean name\"");
		}
		
		log.logInfo("Job Detail Bean Name : [" +jobDetailBeanName+ "]");
		
		
		Map map = (Map)ctx.get(JOB_MAP);
		
		// The context passes through unchanged; the job itself is chosen only by its bean name.
		scheduler.fireJob(jobDetailBeanName);
		
		return ctx;
	}
	
	/**
	 * 스케쥴러 실행
	 * */
	public PosContext executeJobScheduler(PosContext ctx){
		if(log.isDebugEnabled()) log.logDebug("executeJobScheduler method is called.");
		
		try{
			
			// Read as String arrays; a value of another type makes the cast throw, which the outer
			// catch turns into a PosException.
			final String[] classNames = (String[])ctx.get("JobClassName");
			final String[] methodNames = (String[])ctx.get("JobMethodName");
			
			if(log.isDebugEnabled()){
				log.logDebug("className=" + (classNames != null && classNames.length > 0 ? classNames[0] : null));
				log.logDebug("methodName=" + (methodNames != null && methodNames.length > 0 ? methodNames[0] : null));
			}
			
			
			// Needs both arrays non-null and non-empty with non-null, non-empty first elements;
			// otherwise no thread starts and the context comes back untouched.
			if(classNames!=null && methodNames!=null && classNames.length>0 && methodNames.length>0 && classNames[0]!=null && methodNames[0]!=null && !"".equals(classNames[0]) && !"".equals(methodNames[0])){
				
				Thread t = new Thread(new Runnable(){
					public void run() {				
						try{
							Class clazz = Thread.currentThread().getContextClassLoader().loadClass(classNames[0]);
							// newInstance needs an accessible no-argument constructor.
							Object obj = clazz.newInstance();
							try{
								// A null parameter-type array looks up a no-argument method
								// declared on this class itself, not an inherited one.
								Method method = clazz.getDeclaredMethod(methodNames[0], null);
								method.invoke(obj, null);
							}catch(Exception e){
								// Exceptions raised here end the worker thread only; they never
								// reach executeJobScheduler's caller, which has already returned.
								throw new PosException("Job Scheduler class is not loaded! -" +e.getMessage(), e);
							}					
						}catch(Exception e){
							throw new PosException("Job Scheduler is not run! -" +e.getMessage(), e);
						}
					}
				});
				// Gives the worker the caller's class loader, the same loader that loadClass uses
				// inside run.
				t.setContextClassLoader(Thread.currentThread().getContextClassLoader());
				// Daemon status lets the JVM exit while a job is still running.
				t.setDaemon(true);
				t.start();
				if(log.isDebugEnabled()){
					log.logDebug("Thread.currentThread()=" + Thread.currentThread().getName());
					log.logDebug("Job Scheduler were executed");
				}
				
			}
			
			return ctx;

		}catch (Exception e){
			// Covers only failures on the calling thread, such as the casts above or thread start.
			throw new PosException("Job Scheduler do not start! - " +e.getMessage());
		}
	}
}
