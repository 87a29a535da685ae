/*
 * Runs configured services as a chain of activities. A single shared controller finds a service
 * definition by name through the loader and starts the transaction managers it lists. It then runs
 * activity handlers from the initial activity, following each returned name until END, and commits
 * the managers marked for commit. Any failure rolls back the listed managers and is rethrown as
 * PosException, and transaction status is cleared afterwards. doSubController runs the same loop
 * for nested services but handles transactions only when asked for new ones; doAction also stores
 * audit attributes first.
 */
package com.zentalin.glue.biz.control;

import com.zentalin.glue.PosException;
import com.zentalin.glue.biz.constants.PosBizControlConstants;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.dao.vo.PosAuditAttributes;
import com.zentalin.glue.transaction.PosTransactionManager;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;
import com.zentalin.glue.web.security.PosUserIF;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * @desc	Service를 실행시킴. 
 *
 */
public class PosBizController implements PosBizControlIF{
	
	/**
	 * Created on the first getController call and reused after that.
	 */
	private static PosBizController instance = null;	
	private PosLog log = PosLogFactory.getLogger(this.getClass());
    private PosServiceLoader serviceLoader;
	
	private PosBizController() {
        try {
            // A loader registered in the bean factory is preferred; any error in the lookup or
            // cast falls back to a default loader.
            this.serviceLoader = (PosServiceLoader)PosContext.getBeanFactory().getBeanObject("serviceLoader");
        } catch(Exception e) {
            this.serviceLoader = new PosServiceLoader();
        }
	}
	
	public static PosBizControlIF getController() {
		if(instance == null) {
			instance = new PosBizController();
		} // end if
		
		return instance;
	} // end getController
		
	private void startTransaction(List txList) throws Throwable {
        Map txInfo = null;
        PosTransactionManager txManager = null;
        
		try {
            for (int i=0; i<txList.size(); i++) {
                txInfo = (Map)txList.get(i);
                
                // Each entry is a map whose id names a transaction-manager bean.
                txManager = (PosTransactionManager)PosContext.getBeanFactory().getBeanObject((String)txInfo.get(PosBizControlConstants.ID));
                
				// 빈이 등록되지 않은경우 Transaction을 시작하지 않음.
				if(txManager == null) continue;			
                txManager.startTransaction();
                log.logDebug("Start TX : " + (String)txInfo.get(PosBizControlConstants.ID));
            }
		} catch(Throwable e){
		    // Passed on unchanged; the calling method handles rollback.
		    throw e;
		}
	} // end startTransaction
    
    private void commitTransactions(List txList) {
        Map txInfo = null;
        PosTransactionManager txManager = null;
        
        for (int i=0; i<txList.size(); i++) {
            txInfo = (Map)txList.get(i);
            
            // Only entries whose commit attribute is "true", ignoring case, are committed.
            if(PosBizControlConstants.TRUE.equalsIgnoreCase((String)txInfo.get(PosBizControlConstants.COMMIT))) {
                txManager = (PosTransactionManager)PosContext.getBeanFactory().getBeanObject((String)txInfo.get(PosBizControlConstants.ID));
                txManager.commit();
                log.logDebug("Commit TX : " + (String)txInfo.get(PosBizControlConstants.ID));
            }
        }
    } // end commitTransactions
    
    private void rollbackTransactions(List txList) {
        Map txInfo = null;
        PosTransactionManager txManager = null;
        for (int i=0; i<txList.size(); i++) {
            txInfo = (Map)txList.get(i);
            
            txManager = (PosTransactionManager)PosContext.getBeanFactory().getBeanObject((String)txInfo.get(PosBizControlConstants.ID));
			
			if(txManager != null) {
			    try {
			        // Errors are logged for each manager, so one failed rollback does not stop the
			        // others or hide the original exception.
			        txManager.rollback();
                } catch (Exception e) {
                    this.log.logError("Rollback Transaction Error: " + e.getMessage(), e);
                }
                log.logDebug("Rollback TX : " + (String)txInfo.get(PosBizControlConstants.ID));
			}
        }
    } // end rollbackTransaction
    
    private void clearTransactionStatus(List txList) {
        Map txInfo = null;
        PosTransactionManager txManager = null;
        
        for (int i=0; i<txList.size(); i++) {
            txInfo = (Map)txList.get(i);
            
            txManager = (PosTransactionManager)PosContext.getBeanFactory().getBeanObject((String)txInfo.get(PosBizControlConstants.ID));
            
			// 빈이 등록되지 않은경우 Transaction정보를 삭제하지 않음.
			if(txManager != null) {            
            	// Called from finally in both run methods, after commit or rollback.
            	txManager.clearTransactionStatus();
			}
        }
    } // end clearTransactionStatus
       
	/**
	 * @desc	Service Name에 해당 되는 Service를 실행시킴.
	 *        	Activity들이 실행되는 Logic
	 *          	
	 * @param   ctx     PosContext
	 * @return  Object  Return PosContext, Or throw PosException
	 *
	 */	
	public PosContext doAction(PosContext ctx) {
		Object nowActivityName = null;
		PosActivityHandler activityObj = null;
		List txMgrList                 = null;


        PosService service = null;

		// The caller must put the service name in the context before calling.
		String serviceName = (String) ctx.get(PosBizControlConstants.SERVICE_NAME);

		// Auditing 정보출력
		this.setAudit(ctx);
		
		// Thrown outside the try, so no rollback or error log takes place.
		if (serviceName == null) throw new PosException("ServiceName isn't exist");

		// Service 시작 시간.
        long startTime = System.currentTimeMillis();
        
        log.logInfo("ServiceName:[" + serviceName + "] StartTime[" + new Date(startTime) + "]");			
			 
		try {
        	// If finding the service fails, txMgrList stays null, so neither rollback nor status
        	// clearing runs.
        	service = this.serviceLoader.findService(serviceName);
			txMgrList = service.getTransactionManagers();
            
            // Transaction을 시작함.
            this.startTransaction(txMgrList);
            // The definition is stored in the context under its own name.
            ctx.put(serviceName, service);
			// Property에 정의한 Start Activity를 호출.
			activityObj    = service.getActivityHandler(service.getInitialActivity());
			
			// Loops until a handler returns END; any other name must be an activity of this
			// service, otherwise getActivityHandler throws and the service fails.
			while(true) {

				nowActivityName = activityObj.runActivity(ctx);
                				
				if(PosBizControlConstants.END.equals(nowActivityName)) {
				    // Transaction Commit
				    this.commitTransactions(txMgrList);
					break;
				} 
								
				activityObj = service.getActivityHandler((String) nowActivityName);
					
			} // end while-loop
			
		} catch(Throwable e) {
		    if(txMgrList != null) {
		        // Transaction Rollback
		        this.rollbackTransactions(txMgrList); 
		    }
		    
			long errTime = System.currentTimeMillis();                
			
			// 비즈 Activity 종료시간 - 시작시간
			log.logFatal("Error! ServiceName:[" + serviceName + "] EndTime[" + new Date(errTime) +  "] RunTime:[" + (errTime - startTime) + "]" , e);
            throw new PosException(e.getMessage(), e);
		}finally {            
            if(txMgrList != null)
            this.clearTransactionStatus(txMgrList);               
        }
		long endTime = System.currentTimeMillis();		  	
	
		// 비즈 Activity 종료시간 - 시작시간
		log.logInfo("ServiceName:[" + serviceName + "] EndTime[" + new Date(endTime) + "] RunTime:[" + (endTime - startTime) + "]" );
        			
		return ctx;
	} // end doAction	
	
	/**
	 * @desc	Service Name에 해당 되는 Service를 Sub Service로 실행시킴.
	 *        	Activity들이 실행되는 Logic
	 *          	
	 * @param   ctx     PosContext
	 * @return  PosContext
	 *
	 */	
    public PosContext doSubController(PosContext ctx, boolean isNewTX) {
        Object nowActivityName = null;				
        PosActivityHandler activity = null;
		List txMgrList                 = null;

        PosService service = null;

        String threadId = Thread.currentThread().toString();		    

        String serviceName = (String) ctx.get(PosBizControlConstants.SERVICE_NAME);
		        			 
		long startTime = System.currentTimeMillis();        
        
        // Sub 비즈 Activity 시작시간
        log.logInfo("SubServiceName:[" + serviceName + "] StartTime[" + new Date(startTime) + "]");
				
		try {
            // Unlike in doAction, a missing name is thrown inside the try and goes through the
            // error handling.
            if (serviceName == null) throw new Exception("ServiceName isn't exist");
            
            service = this.serviceLoader.findService(serviceName);
            txMgrList = service.getTransactionManagers();
            
            // Transaction을 시작함.
            if(isNewTX) this.startTransaction(txMgrList);
            ctx.put(serviceName, service);
			// Property에 정의한 Start Activity를 호출.
			activity = service.getActivityHandler(service.getInitialActivity());
			
			while(true) {
			    nowActivityName = activity.runActivity(ctx);
				
				if(PosBizControlConstants.END.equals(nowActivityName)) {
				    if(isNewTX) this.commitTransactions(txMgrList); // Transaction Commit
					break;
				}
				
				activity = service.getActivityHandler((String) nowActivityName);
			}
		} catch(Throwable e){
		    // The wrapped exception lets PosSubBizControlActivity decide whether the failure ends
		    // the parent flow.
		    if(isNewTX && txMgrList != null) this.rollbackTransactions(txMgrList); // Transaction Rollback
		    long errEndTime = System.currentTimeMillis();                
            
            // Sub 비즈 Activity 종료시간 - 시작시간
            log.logInfo("SubServiceName:[" + serviceName + "] EndTime[" + new Date(errEndTime) + "] RunTime:[" + (errEndTime - startTime) + "]");
            throw new PosException(e.getMessage(), e);
		}finally {
		    if(isNewTX && txMgrList != null) this.clearTransactionStatus(txMgrList); 	                
		}
		long endTime = System.currentTimeMillis();
        
        // Sub 비즈 Activity 종료시간 - 시작시간
        log.logInfo("SubServiceName:[" + serviceName + "] EndTime[" + new Date(endTime) + "] RunTime:[" + (endTime - startTime) + "]");
        			
		return ctx;
	}
    
	/**
	 * Auditing Column에 대한 정보 추출 
	 * @param ctx PosContext
	 * @throws PosException
	 */
	protected void setAudit(PosContext ctx) throws PosException {			    	    
		
	    String auditInsertParam = PosContext.getGlueProperty(PosBizControlConstants.GLUE_AUDIT_INSERT_PARAM);
	    String auditUpdateParam = PosContext.getGlueProperty(PosBizControlConstants.GLUE_AUDIT_UPDATE_PARAM);
	    String[] insertParam    = null;
	    String[] updateParam    = null;
	    	    
	    Object userObj = null;
	    String userId  = null;
		String userType= null;
		String serviceName = null;		
		PosAuditAttributes attriObjcet = null;		
		
	    // With both column lists configured, attributes come from the column names and the
	    // context; otherwise they come from the caller's identity.
	    if(auditInsertParam != null && auditUpdateParam != null) {
	        
	        // Values are split on commas without trimming, so "a,b" gives two names.
	        insertParam = auditInsertParam.split(",");
	        updateParam = auditUpdateParam.split(",");
	        attriObjcet = new PosAuditAttributes(insertParam, updateParam, ctx);
	    } else {
	    	serviceName = (String) ctx.get(PosBizControlConstants.SERVICE_NAME);

	    	// Default Identifier
	        userType = PosBizControlConstants.DEFAULT_OBJECT_TYPE;
	        userId   = PosBizControlConstants.DEFAULT_USER_ID;
	        
	        
	        // Web Session 정보 Check
	        userObj = ctx.getSessionUserData("Security_User_Info");
	        
	        // Caller identity is checked in order: web session user, then received message, then
	        // edge-server event. The first match sets type and id; with none, the C and default-id
	        // values stay.
	        if(userObj != null) {
	        	userType = PosBizControlConstants.WEB_OBJECT_TYPE;
	        	userId = ((PosUserIF)userObj).getUserID();	        	
	        	
	        } else if(ctx.getMessage() != null) {
	        	userType = PosBizControlConstants.TC_OBJECT_TYPE;
	        	userId = ctx.getMessage().getTCID();	        	
	        	
	        } else if(ctx.isEdgeServerEvent()) {
				userType = PosBizControlConstants.TC_OBJECT_TYPE;
				userId   = (String)ctx.get(PosBizControlConstants.EDGE_SERVICE_NAME);
				
			}
	        
	        attriObjcet = new PosAuditAttributes(userType, userId, serviceName);	        
	    }//end if
	    
	    ctx.setAuditAttribute(attriObjcet);
	}
		
}
