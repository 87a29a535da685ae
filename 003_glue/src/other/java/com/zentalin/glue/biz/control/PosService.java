/*
 * Holds one service definition built from a parsed map: its name, the initial activity name, a
 * handler for each activity keyed by activity name, and the transaction-manager entries. The
 * controller asks it for the start activity, then looks up each next activity by name. It also
 * goes through the manager list to start, commit, roll back and clear transactions.
 */
package com.zentalin.glue.biz.control;

import com.zentalin.glue.PosException;
import com.zentalin.glue.biz.constants.PosBizControlConstants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @desc	Service의 정보(Activity, Transaction Manager)를 관리함.
 *  
 *
 */
public class PosService implements Serializable{

	private String name      = null;
	private Map activityHandlers	 	 = new HashMap(10);
	private String initialActivity    = null;
	private List transactionManagers  = new ArrayList(2);
		
	public PosService(Map serviceMap) {
		
		// Service Name 구하기
		serviceMap = (Map) serviceMap.get(PosBizControlConstants.SERVICE);
		
		this.name = (String)serviceMap.get(PosBizControlConstants.NAME);
		this.initialActivity = (String) serviceMap.get(PosBizControlConstants.INITIAL);
		// 액티비티 정보 입력		
		Object activityObj   = null;
		List activityList    = null;
		Map activityMap      = null;
		
		String key = null;
		PosActivityHandler per = null;
		int size    = 0;
		
		activityObj   = serviceMap.get(PosBizControlConstants.ACTIVITY);
		
		// Activities come as a List or a single Map; none at all is an error. Handlers are built
		// here, so a bad activity class fails when the service is created.
		if (activityObj != null && activityObj instanceof List) {
			activityList = (List) activityObj;
			size    = activityList.size();
			
			for (int i=0; i<size; i++) {
				activityMap = (Map) activityList.get(i);
				key = (String)activityMap.get(PosBizControlConstants.NAME);
				per = new PosActivityHandler(activityMap);
				// An activity with the same name replaces the earlier one.
				this.activityHandlers.put(key, per);
			} // end for loop
		} else if(activityObj != null && activityObj instanceof Map) {
		    activityMap = (Map) activityObj;
		    
			key = (String)activityMap.get(PosBizControlConstants.NAME);
			per = new PosActivityHandler(activityMap);
			this.activityHandlers.put(key, per);
		} else {
		    throw new PosException("XML File : " + this.name
		            			 + ".xml has wrong check \"" + PosBizControlConstants.ACTIVITY + "\" "
		            			 + "or don't have " + PosBizControlConstants.ACTIVITY);
		}
		
		// Transaction Manager 등록(Tranaction 연결 정보)
		Object transactionObj = null;
		List transactionList = null;
		Map transactionMap = null;
		
		transactionObj = serviceMap.get(PosBizControlConstants.TRANSACTION_MANAGER);
		
		// Transaction managers are optional; each entry is kept as a raw map whose id and commit
		// attributes the controller reads later.
		if(transactionObj != null && transactionObj instanceof List) {
		    transactionList = (List)transactionObj;
			size = transactionList.size();
		    
		    for(int i=0; i<size; i++) {
		        transactionMap = (Map)transactionList.get(i);
		        transactionManagers.add(transactionMap);
		    }
		} else if(transactionObj != null && transactionObj instanceof Map){
		    transactionManagers.add(transactionObj);
		}		
	}

    public String getServicName(){
	    return this.name;
	} // end getServicName()
    
	protected PosActivityHandler getActivityHandler(String activityName) {
		PosActivityHandler result = null;
		
		result = (PosActivityHandler) activityHandlers.get(activityName);
		
		// An unknown name throws rather than returning null, which stops the controller's loop.
		if(result == null) {
		    throw new PosException("XML File : " + this.name
		            			 + ".xml has wrong check \"" + PosBizControlConstants.ACTIVITY + "\" " + ":"
		            			 + activityName + " don't have");
		}
		
		return result;
	}

	protected String getInitialActivity() {
		return this.initialActivity;
	}
	
	protected List getTransactionManagers() {
	    return this.transactionManagers;
	}

}
