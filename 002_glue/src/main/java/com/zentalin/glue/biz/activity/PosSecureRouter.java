/*
 * Picks the one event a request names and checks it against the permissions of the current page,
 * which the security filter's page check stores in the PosMenu thread-local. handleEvent finds the
 * event. runActivity then uses the permit-action property, split up by parseProperty, to map the
 * event to permit keys the page must allow. With no property set, it checks the event name itself.
 * If no current page is set, the event is returned without any check.
 */
package com.zentalin.glue.biz.activity;

import com.zentalin.glue.PosException;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.web.security.PosMenu;
import com.zentalin.glue.web.security.PosMenuIF;
import com.zentalin.glue.web.security.PosSecurityConstants;
import com.zentalin.glue.web.security.exception.PosEventException;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Page에 대한 Action의 permission을 설정하고 이를 검출하는 Activity
 * property-file :  permit-action=permitKey=[exe-event,..]|permitKey=[exe-event]|...
 * ex) permit-action=admin=success|guest=login|user=login|user=success...
 *
 * @see com.zentalin.glue.biz.activity.PosActivity
 */
public class PosSecureRouter extends PosActivity {
	
	/* (non-Javadoc)
	 * @see com.zentalin.glue.biz.activity.PosActivity#runActivity(com.zentalin.glue.context.PosContext)
	 */
	public String runActivity(PosContext ctx) {
		
		String nextTran = this.handleEvent(ctx);
		PosMenuIF menu = PosMenu.getCurPage();
		if(menu == null){
			return nextTran;
		}
		String permition = this.getProperty(PosSecurityConstants.PERMIT_ACTION_PROPERTY);
		if(permition != null){
			// Index i of permits[0] is the key for the event list at index i of permits[1]; for
			// example admin=success,save|guest=login gives [admin, guest] and [[success, save],
			// [login]].
			List[] permits = parseProperty(permition);
			List permitEvents = null;
			String permitKey = null;
			boolean isValidAction = false;
			if(permits[1] != null){
				for(int i = 0;i < permits[1].size(); i++){
					permitEvents = (List)permits[1].get(i);
					// The first mapping whose list holds the event decides: if the page refuses
					// its key, the event is refused, and later mappings for the same event are
					// never tried.
					if(permitEvents.contains(nextTran)){
						permitKey = (String)permits[0].get(i);
						isValidAction=menu.isPermitAction(permitKey);
						if(isValidAction == true){
							return nextTran;
						}else{
							throw new PosEventException("You can not execute this event ["+nextTran+"]!");
						}
					}
				}
				// An event that appears in no mapping is refused.
				throw new PosEventException("This Event ["+nextTran+"] din't have Permit Mapping["+permition+"]");
			}	
		}else{
			// The page's own permit set is checked against the event name; success and failure
			// pass even when that set excludes them.
			if(menu.isPermitAction(nextTran) == false && 
					!"success".equals(nextTran) &&
						!"failure".equals(nextTran)){
				throw new PosEventException("You can not execute this event ["+nextTran+"]!");
			}
			return nextTran;
		}
		return nextTran;
	}
	/**
	 * Request parameter에 의해 실행될 event 결정
	 */
	private String handleEvent(PosContext ctx) {
		List eventList = this.getEventList();
		int size = eventList.size();
		List event = new ArrayList();
		Object eventValue=null;
		Object eventName = null;
		String nextTran = "success";
		// A String[] value counts only if its first element is non-blank; any other non-null value
		// counts as present.
		for(int i = 0; i<size;i++){
			eventName = eventList.get(i);
			eventValue = ctx.get(eventName);
			String eventString = null;
			if(eventValue instanceof String[]){
				eventString = ((String[])eventValue)[0];
			}
			
			if(eventValue == null || (eventValue instanceof String[] && (eventString == null || "".equals(eventString.trim()))) ){
				continue;
			}else{
				event.add(eventName);
			}
		}
		// More than one present event is an error listing them all, while none leaves the default
		// success.
		if(event.size() > 1){
			StringBuffer eventInputErr = new StringBuffer("Too Many Event Error : [");
			for(int i = 0; i<event.size();i++){
				eventInputErr.append(event.get(i));
				eventInputErr.append("  :  ");
			}
			eventInputErr.append("]");
			throw new PosException(eventInputErr.toString());
			
		}
		if(event.size() == 1){
			nextTran = (String)event.get(0);
		}
		return nextTran;
	}
	private List[] parseProperty(String property){
		
		// Entries are split on '|', and each entry on '=' into a key and comma-separated events,
		// so each entry needs text after '='.
		String[] permitsArr = property.split("\\|");
		String[] temps = (String[])null;
		String[] actionsArr = (String[])null;
		List permitKey = new ArrayList();
		List permitValue = new ArrayList();
		List[] permits = new ArrayList[2];
		List actions = null;
		
		for(int i = 0;i<permitsArr.length;i++){
			temps = permitsArr[i].split("=");
			actions = new ArrayList();
			actionsArr = temps[1].split(",");
			for(int j= 0; j<actionsArr.length;j++){
				actions.add(actionsArr[j]);
			}
			permitKey.add(temps[0]);
			permitValue.add(actions);
		}
		permits[0] = permitKey;
		permits[1] = permitValue;
		
		return permits;
		
	}

}
