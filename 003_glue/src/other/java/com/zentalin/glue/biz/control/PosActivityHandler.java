/*
 * Wraps one configured activity. The constructor reads a parsed definition map and creates the
 * activity class through the thread context class loader. It collects transition
 * name-to-next-activity pairs and string properties and passes both to the activity. runActivity
 * runs the activity and turns its outcome into the next activity name through the transition
 * table, resolving a ROUTER outcome from context event values. A failure goes to the failure
 * transition when one is defined and is rethrown otherwise.
 */
package com.zentalin.glue.biz.control;

import com.zentalin.glue.PosException;
import com.zentalin.glue.biz.activity.PosActivity;
import com.zentalin.glue.biz.constants.PosBizControlConstants;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @desc    Activity 세부 정보 Handling
 *
 */
public class PosActivityHandler {

	/**
	 * Outcome name to next activity name; a repeated name keeps the last value.
	 */
	private Map transitions = new HashMap();
	private Map properties  = new HashMap();

	private String name  		 = null;  
	private String className	 = null;
	private PosActivity activity = null;
	/**
	 * Transition names other than success and failure, used as event keys for ROUTER routing.
	 */
	private List eventList       = null;
	
	private PosLog log = PosLogFactory.getLogger(this.getClass());
	
	protected static final String DEFAULT_REGION = "controller-region";
	
	public PosActivityHandler(Map activityMap) {
		
		try {
		
			this.className = (String)activityMap.get(PosBizControlConstants.CLASS);
			this.name      = (String)activityMap.get(PosBizControlConstants.NAME);			
			// The class needs a public no-argument constructor and must extend PosActivity; any
			// error in this constructor is rewrapped as PosException at the end.
			activity = (PosActivity) Thread.currentThread().getContextClassLoader().loadClass(className).newInstance();

			// transition
			Object transObj  	 = null;
			List transList   	 = null;
			Map transitionMap   	 = null;
			int transSize       	 = 0;
			String transName  		 = null;
			String transValue 	 	 = null;
			
			
			transObj   = activityMap.get(PosBizControlConstants.TRANSITION);
			
			// A transition element comes as a List when repeated or as a single Map; anything
			// else, including none at all, is an error, so each activity needs at least one
			// transition.
			if (transObj != null && transObj instanceof List) {
				transList = (List) transObj;
				transSize = transList.size();
			 
				for (int i=0; i<transSize; i++) {
					transitionMap = (Map) transList.get(i);
					 
					transName  = (String)transitionMap.get(PosBizControlConstants.NAME);
					transValue = (String)transitionMap.get(PosBizControlConstants.VALUE);
					
					transitions.put(transName, transValue);
				} // end for loop
			} else if(transObj != null && transObj instanceof Map) {
				transitionMap = (Map)transObj;

				transName  = (String)transitionMap.get(PosBizControlConstants.NAME);
				transValue = (String)transitionMap.get(PosBizControlConstants.VALUE);
				
				transitions.put(transName, transValue);
			} else {
			    throw new PosException("In the XML File "
			            			 + "Activity : " + name
						             + " has wrong check \"" + PosBizControlConstants.TRANSITION + "\" "
						             + "or don't have " + PosBizControlConstants.TRANSITION);	        
			}

			// 이벤트 정보 추출
			eventList = makeEventList(transitions);
			
			// 프로퍼티 
			Object propObj     = null;
			List propList      = null;
			Map propMap        = null;
			int propSize       = 0;
			String propName    = null;
			String propValue   = null;
			
			// Properties are optional; when absent or of another type, the map stays empty.
			propObj = activityMap.get(PosBizControlConstants.PROPERTY);
			
			if (propObj != null && propObj instanceof List) {
				propList = (List) propObj;
				propSize = propList.size();

				for (int i=0; i<propSize; i++) {
					 propMap   = (Map) propList.get(i);
					 
					 propName  = (String)propMap.get(PosBizControlConstants.NAME);
					 propValue = (String)propMap.get(PosBizControlConstants.VALUE);						
					 
					 properties.put(propName, propValue);
				} // end for loop
			} else if(propObj != null && propObj instanceof Map) {
				propMap = (Map) propObj;

				 propName  = (String)propMap.get(PosBizControlConstants.NAME);
				 propValue = (String)propMap.get(PosBizControlConstants.VALUE);						
				 properties.put(propName, propValue);
			}
										
			// Activity Class에 Properties 셋
			this.activity.setProperty(properties);
			this.activity.setName(name);
			this.activity.setTransition(transitions);
	        this.activity.setEventList(eventList);
		} catch(Exception e) {
			// The message of the underlying exception is kept and the exception is chained as the
			// cause.
			throw new PosException(e.getMessage(), e);
		}
	}  
	
	public String runActivity(PosContext context) {
	    
	    String threadId = Thread.currentThread().toString();		    
	    
		String transitionName = null;
		// Starts as END, so a null outcome from the activity finishes the service.
		String nextActivityName   = PosBizControlConstants.END;
		
        long startTime = System.currentTimeMillis();
        
        this.log.logInfo("ActivityName:[" + this.name + "] StartTime[" + new Date(startTime) + "]");
        
		try {
			
			transitionName = this.activity.runActivity(context);
			
			// Activity에서 지정한 이벤트가 있을 경우 실행함..			
			if(PosBizControlConstants.ROUTER.equals(transitionName)) {
			    transitionName = handleEvent(context);
			}
			
            // A non-null outcome must be a key of the transition table, for example "success" maps
            // to the activity named in its value.
            if (transitionName != null) {
                nextActivityName = (String)transitions.get(transitionName);
            } else {
            	nextActivityName = PosBizControlConstants.END;
            }
            			
			// An outcome with no transition counts as a failure and is handled by the catch below.
			if (nextActivityName == null) {
				throw new PosException("Acitivity: [" + this.name + "]" +
									"   Transition Name : [" + transitionName + "] didn't have");
			} // end if
			
		} catch (PosException e) {
		    // Only PosException is caught; other runtime exceptions reach the controller directly.
		    // The exception is stored in the context before routing.
		    context.setException(e);
			nextActivityName = (String) transitions.get(PosBizControlConstants.FAILURE);
            
            long failEndTime = System.currentTimeMillis();
            
            log.logInfo("ActivityName:[" +this.name + "] EndTime[" + new Date(failEndTime) + "] RunTime:[" + (failEndTime-startTime) + "]");
			
			// Without a failure transition the exception is rethrown; with one, it is logged and
			// the flow goes on at that activity.
			if(nextActivityName == null) {
				throw e;
			} else {
			    this.log.logFatal("ActivityName:[" + this.name + "]", e);
			}
		} // end try-catch
		
        long endTime = System.currentTimeMillis();              
            
        // 비즈 Activity 종료시간 - 시작시간
        this.log.logInfo("ActivityName:[" + this.name + "] EndTime[" + new Date(endTime) + "] RunTime:[" + (endTime - startTime) + "]");

		return nextActivityName;
	} // end runActivity
	
    /**
     * context에 값이 있는 이벤트명을 반환한다.
     * 해당 이벤트가 없으면 "success"를 반환하고, 둘 이상이면 예외를 던진다.
     */
    public String handleEvent(PosContext ctx) {	
	    int eventListSize = eventList.size();
	    List resultList = new ArrayList();
	    Object eventObj   = null;
	    Object eventVal   = null;
	    String result     = "success";
	    
	    for(int i = 0; i < eventListSize; i++) {
            eventObj = eventList.get(i);
            eventVal = ctx.get(eventObj);
            //Check
            String check = null;	            	            
            // A String array counts only through its first element.
            if(eventVal instanceof String[]) check = ((String[])eventVal)[0];            
            // end if
            if (eventVal instanceof String[] ? (check != null && ! "".equals(check.trim())) : eventVal != null) resultList.add(eventObj);
        } // end for
	    
	    // More than one present event is ambiguous and throws. None leaves "success" as the
	    // result. With events {save, delete} and only save set, the result is "save".
	    if(resultList.size() > 1) {
            
	        StringBuffer sb = new StringBuffer();
	        sb.append("Too Many Event Error : [");
	        for(int i = 0 ; i < resultList.size(); i++) {
	            sb.append(resultList.get(i)).append("  :  ");
	        } // end for
	        sb.append("]");
	        throw new PosException(sb.toString());
	    } else if(resultList.size() == 1){
	        result = (String)resultList.get(0);
	    } // end if
	    
        return result;
	} // end handleEvent
    
    private List makeEventList(Map trans){
        // Event order follows the transition map's key iteration order.
        Object[] mapKeys  = trans.keySet().toArray();
        List eventList = new ArrayList(2);
        
        for(int i = 0; i < mapKeys.length; i++){
        	String mapKey = (String)mapKeys[i];
        	
        	if(! PosBizControlConstants.SUCCESS.equals(mapKey) 
        	   && ! PosBizControlConstants.FAILURE.equals(mapKey)) eventList.add(mapKeys[i]);
        }
        
        return eventList;
    }
    

    
}
