/*
 * Builds a user's menu tree from database queries and leaves it in the context. runActivity reads
 * the root menus for ctx "user_id". For each root, it reads the program mappings and each
 * program's info row, then calls createSubMenu, which repeats the same steps for child menus by
 * recursing on MENU_ID. Every node is a PosMenu whose children list holds its sub-menus first and
 * then its programs. makeMenu turns one program info row into a leaf PosMenu with a permission
 * set.
 */
package com.zentalin.glue.web.security.loader;

import com.zentalin.glue.biz.activity.PosActivity;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.dao.PosGenericDao;
import com.zentalin.glue.dao.vo.PosParameter;
import com.zentalin.glue.dao.vo.PosRow;
import com.zentalin.glue.dao.vo.PosRowSet;
import com.zentalin.glue.web.security.PosMenu;
import com.zentalin.glue.web.security.exception.PosSecurityLoaderException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class PosGetMenuInfo extends PosActivity{
  //PosContext: user_id
  public String runActivity(PosContext ctx){
    
    //Root메뉴 밑에 프로그램만이 아닌 서브메뉴들이 존재할 수 있으므로 재귀호출 메소드를 사용한다.
    
    //Root Menu
    PosGenericDao dao = (PosGenericDao)this.getDao(getProperty("dao"));
    PosParameter param = new PosParameter();
    // The context must carry user_id. It binds the first where-clause slot of the root menu query.
    param.setWhereClauseParameter(0,ctx.get("user_id"));
    PosRowSet rs = dao.find("glue_security.root.menu",param);    
   
    // A null or empty result means the user has no root menu. That case throws
    // PosSecurityLoaderException instead of returning an empty list.
    if(rs != null && rs.hasNext()){    	    	
    	PosRow rootMenuRow =null;
    	String menuName = null;
    	Object menuID = null;
    	PosRowSet childMenuProgMappingRs = null;
    	PosRowSet programInfoRs = null;
    	PosRow childMenuProgMappingRow = null;
    	// Receives one PosMenu per root row, in the order the query returns them.
    	ArrayList rootTempMenuList = new ArrayList(); //프로그램 메뉴리스트가 아닌 서브메뉴가 존재 할수 있으므로 나중에 합친다.
    	// 최상의 Root 메뉴 loop
    	while(rs.hasNext()){
    		rootMenuRow = (PosRow)rs.next();
    		menuName = (String)rootMenuRow.getAttribute("MENU_NAME");
    		menuID = rootMenuRow.getAttribute("MENU_ID");
    		///////////////////////////////////////////////////////
    		param = new PosParameter();
    		param.setWhereClauseParameter(0,menuID);//메뉴 아이디를 셋팅
    	    childMenuProgMappingRs = dao.find("glue_security.menu.program",param);
    	    ///////////////////////////////////////////////////////
    	    
    	    //해당 메뉴 밑에 프로그램들 loop    	      	    
    	    Object programID = null;
    	    Object promptDisplayFlag = null;
    	    ArrayList menuSubList1 = new ArrayList();
    	    
    	    // Each mapping row links this menu to one program. A row with a null PROGRAM_ID is
    	    // skipped, and a program with no info row adds nothing.
    	    while(childMenuProgMappingRs.hasNext()){
    	    	childMenuProgMappingRow =  (PosRow)childMenuProgMappingRs.next();
    	    	programID = childMenuProgMappingRow.getAttribute("PROGRAM_ID");
    	    	promptDisplayFlag = childMenuProgMappingRow.getAttribute("PROMPT_DISPLAY_FLAG");
    	    
    	    	//동적 프로그램 정보 불러오기
    	    	if(programID != null){
    	    		param = new PosParameter();
    	    		param.setWhereClauseParameter(0,programID);
    	    		programInfoRs = dao.find("glue_security.program.info",param);
    	    		
    	    		// Only the first info row is read, even if the query returns several.
    	    		if(programInfoRs.hasNext()){
    	    			PosRow progInfoRow = (PosRow)programInfoRs.next();
    	    			PosMenu menu = makeMenu(progInfoRow, promptDisplayFlag);
    	    			menuSubList1.add(menu);
    	    		}    	    		    	    		
    	    	}
    	    	
    	    } // 해당 메뉴 밑에 프로그램들 loop
    	      
    	    //해당 메뉴 밑에 서브메뉴들(자식들)------------------------start---------------------------------------------
    	    List childMenuProg = createSubMenu(menuID,dao);
    	    // Sub-menus come before programs. For example, sub-menu A plus programs P1 and P2
    	    // gives the children [A, P1, P2].
    	    childMenuProg.addAll(menuSubList1);
    	    //해당 메뉴 밑에 서브메뉴들(자식들)------------------------end---------------------------------------------
    	    
    	    PosMenu rootMenu = new PosMenu(menuName , null , childMenuProg , null,null , rootMenuRow.getAttributes() , null);     	    
    	    // A root node gets no page ID, URL, permissions or service name. It holds its name,
    	    // its children and the root row's attributes.
    	    rootTempMenuList.add(rootMenu);
    		
    	} // 최상위 ROOT 메뉴 loop
    	
        // Callers find the query's row set under root_menu and the built tree under
        // root_menu_list.
        ctx.setRowSet("root_menu",rs); //Root Menu를 RowSet하나로 리턴해주었으용
        ctx.put("root_menu_list",rootTempMenuList);
    }else{
    	throw new PosSecurityLoaderException("Can not load Menu Info because the User ["+ctx.get("user_id")+"] didn't have valid menu");
    }    
    // Reached only when at least one root menu row exists.
    return "success";
  }
      
  /**
   * 재귀 호출을 이용하서 SubMenu를 Menu리스트에 붙여준다.
   *
   * @param menuID
   * @param dao
   * @return 메뉴정보
   */
  private List createSubMenu(Object menuID,PosGenericDao dao) {
	  // Applies runActivity's per-menu steps to the children of menuID. The recursion stops at a
	  // menu whose sub.menu query returns no rows.
	  ArrayList returnList = new ArrayList();
	 
	  
	  // 자식 서브메뉴. 
	  PosParameter param = new PosParameter();
	  param.setWhereClauseParameter(0,menuID);
	  PosRowSet rs = dao.find("glue_security.sub.menu",param);
	  
	  PosRow rootMenuRow =null;
  	  String menuName = null;
  	  Object menuID1 = null;
  	  PosRowSet childMenuProgMappingRs = null;
  	  PosRowSet programInfoRs = null;
  	  PosRow childMenuProgMappingRow = null;
  	  
  	  
  	  
  	  // Each child row becomes a node whose own children are built by recursing on its MENU_ID.
  	  while(rs.hasNext()){
  		rootMenuRow = (PosRow)rs.next();
  		menuName = (String)rootMenuRow.getAttribute("MENU_NAME");
  		menuID1 = rootMenuRow.getAttribute("MENU_ID");
  		///////////////////////////////////////////////////////
  		param = new PosParameter();
  		param.setWhereClauseParameter(0,menuID1);//메뉴 아이디를 셋팅
  	    childMenuProgMappingRs = dao.find("glue_security.menu.program",param);
  	    ///////////////////////////////////////////////////////
  	    
  	    //해당 메뉴 밑에 프로그램들 loop    	      	    
  	    Object programID = null;
  	    Object promptDisplayFlag = null;
  	    ArrayList menuSubList1 = new ArrayList();
  	    
  	    // Same rules as in runActivity: a null PROGRAM_ID or a missing info row adds no entry.
  	    while(childMenuProgMappingRs.hasNext()){
  	    	childMenuProgMappingRow =  (PosRow)childMenuProgMappingRs.next();
  	    	programID = childMenuProgMappingRow.getAttribute("PROGRAM_ID");
  	    	promptDisplayFlag = childMenuProgMappingRow.getAttribute("PROMPT_DISPLAY_FLAG");
  	    
  	    	//동적 프로그램 정보 불러오기
  	    	if(programID != null){
  	    		param = new PosParameter();
  	    		param.setWhereClauseParameter(0,programID);
  	    		programInfoRs = dao.find("glue_security.program.info",param);
  	    		
  	    		if(programInfoRs.hasNext()){
  	    			PosRow progInfoRow = (PosRow)programInfoRs.next();
  	    			PosMenu menu = makeMenu(progInfoRow, promptDisplayFlag);
  	    			menuSubList1.add(menu);
  	    		}    	    		    	    		
  	    	}
  	    	
  	    }
  	      
  	    //해당 메뉴 밑에 서브메뉴들(자식들)------------------------start---------------------------------------------
  	    List childMenuProg = createSubMenu(menuID1,dao);
  	    // Keeps the same order as at the root level: deeper sub-menus first, then this menu's
  	    // programs.
  	    childMenuProg.addAll(menuSubList1);
  	    //해당 메뉴 밑에 서브메뉴들(자식들)------------------------end---------------------------------------------
  	    
  	    PosMenu rootMenu = new PosMenu(menuName , null , childMenuProg , null,null , rootMenuRow.getAttributes() , null); 
  	    returnList.add(rootMenu);
		  
	  }
	  
	    
	// The list is empty when menuID has no sub-menus, so the caller's addAll then appends only
	// program entries.
	return returnList;
}
  
  private PosMenu makeMenu(PosRow row, Object dpFlag){
	  	
		// Reads the display, navigation and permission fields of one program info row.
		String serviceName = (String) row.getAttribute("SERVICE_NAME");
		String pgmName = (String) row.getAttribute("PROGRAM_NAME");
		String pageID = (String) row.getAttribute("PAGE_ID");
		String url = (String) row.getAttribute("PROGRAM_URL");
		String event = (String) row.getAttribute("PERMIT_EVENT");		
		HashSet permission = new HashSet();
		
		//EVENT가 NULL 일경우 PROGRAM_KEY 정보를 EVENT정보에 넣어준다.
		if(event == null){
			// When PERMIT_EVENT is null, PROGRAM_KEY becomes the permission source. If both are
			// null, the permission set stays empty.
			event = (String) row.getAttribute("PROGRAM_KEY");
		}
			
		String[] parsedEvent = null;
		if(event!=null){
			// Splits on commas with no trimming. For example, "save, delete" gives {"save", "
			// delete"}, and a repeated name appears only once in the HashSet.
			parsedEvent = event.split(",");			
			for(int i=0;i<parsedEvent.length;i++ )
				permission.add(parsedEvent[i]);			
		}
		
		// This changes the caller's row, so the flag also stays in that row's attributes.
		row.setAttribute("PROMPT_DISPLAY_FLAG",dpFlag);//넘어온 프로그램Mapping 정보를 PosMenu Map에 담아 준다.
		
		// The row's attribute map, now also holding PROMPT_DISPLAY_FLAG from the mapping, becomes the
		// menu's attribute map.
		PosMenu menu = new PosMenu(pgmName,pageID, null, url, permission, row.getAttributes(), serviceName);

		return menu;
		
  }
  
}
