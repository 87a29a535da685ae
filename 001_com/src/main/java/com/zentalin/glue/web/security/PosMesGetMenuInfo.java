/*
 * Builds the user's menu tree from the root_menu rows in the context and publishes it as
 * root_menu_list. For each root menu it queries glue_security.menu.program for mapped program ids
 * and looks each one up with glue_security.program.info. Each program found becomes a leaf
 * PosMesMenu with a URL, page id, permission set and program details. createSubMenu recurses
 * through glue_security.sub.menu to add nested menus the same way, and within every menu the
 * nested menus come before the program leaves. With no root rows it throws
 * PosSecurityLoaderException.
 */
package com.zentalin.glue.web.security;

import com.zentalin.glue.biz.activity.PosActivity;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.dao.PosGenericDao;
import com.zentalin.glue.dao.vo.PosParameter;
import com.zentalin.glue.dao.vo.PosRow;
import com.zentalin.glue.dao.vo.PosRowSet;
import com.zentalin.glue.web.security.exception.PosSecurityLoaderException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class PosMesGetMenuInfo extends PosActivity {

	@SuppressWarnings("unchecked")
	public String runActivity(PosContext posContext) {

		// The DAO is chosen by the activity's configured "dao" property.
		PosGenericDao dao = getDao(getProperty("dao"));

		// The root_menu row set must have been put in the context by an earlier step; the loop
		// below consumes it.
		PosRowSet rootMenu = (PosRowSet) posContext.get("root_menu");

		PosRow temp = null;
		PosParameter param = null;

		PosMesMenu menu = null;
		PosRowSet menuInfo = null;
		PosRow menuInfoRow = null;
		
		List rootMenuList = new ArrayList();
		List subMenuList = null;
		String menuName = null;
		String pageId = null;
		String programUrl = null;

		HashSet permission = null;
	
		Map map = null;
		PosMesMenu rootChildMenu = null;

		Map extInfo = null;
		Object id = null;
		
		// This first hasNext decides between building the tree and throwing; the loop then walks
		// every row.
		if (rootMenu != null && rootMenu.hasNext()) {
			while (rootMenu.hasNext()) {
				temp = (PosRow) rootMenu.next();
				menuName = (String) temp.getAttribute("MENU_NAME");
				
				// Root entries keep only menu columns here; they get no URL, page id or
				// permissions, only children.
				extInfo = new HashMap();
				extInfo.put("MENU_ID",temp.getAttribute("MENU_ID"));
				extInfo.put("MENU_KEY",temp.getAttribute("MENU_KEY"));	
				extInfo.put("MENU_NAME",temp.getAttribute("MENU_NAME"));	
				extInfo.put("MENU_TYPE",temp.getAttribute("MENU_TYPE"));					
				extInfo.put("DISPLAY_NAME",temp.getAttribute("DISPLAY_NAME"));	
				extInfo.put("DISPLAY_FLAG",temp.getAttribute("DISPLAY_FLAG"));	
				extInfo.put("DESCRIPTION",temp.getAttribute("DESCRIPTION"));

				// Prog과 매핑
				id = temp.getAttribute("MENU_ID");
				
				
				
				
				PosParameter param5 = new PosParameter();
				param5.setWhereClauseParameter(0, id);

				// Returns one row for each program mapped to this root menu id.
				PosRowSet rowSet5 = dao.find("glue_security.menu.program", param5);
				List subMenuList2 = new ArrayList();
				
				PosRow menuRow5 = null;
				Object mapValue5 = null;
				
				PosRowSet rowSet = null;
				PosRow menuRow = null;
				String name = null;
				
				HashMap tempExtInfo = null;
				PosMesMenu subMenu = null;
				while (rowSet5.hasNext()) {
					menuRow5 = rowSet5.next();
					mapValue5 = menuRow5.getAttribute("PROGRAM_ID");

					// Mapping rows with a null PROGRAM_ID are skipped before the program query.
					if (mapValue5 == null) {
						continue;
					}
					param = new PosParameter();
					param.setWhereClauseParameter(0, mapValue5);

					rowSet = dao.find("glue_security.program.info", param);					

					// Only the first matching program row is used, so a mapping to an unknown
					// program adds nothing.
					if (rowSet.count() > 0) {						
						menuRow = rowSet.next();
						programUrl = (String) menuRow.getAttribute("PROGRAM_URL");
						pageId = (String) menuRow.getAttribute("PAGE_ID");
						permission = new HashSet();

						String value = (String) menuRow.getAttribute("PERMIT_EVENT");
						String token[] = null;
						
						if (value == null) { // PERMIT_EVENT가 없으면 프로그램 키 값을 퍼미션으로 사용
							value = (String) menuRow.getAttribute("PROGRAM_KEY");
						}

						if (value != null) {
							// Tokens are kept as they are, without trimming, so "SEARCH, SAVE"
							// yields "SEARCH" and " SAVE". When both columns are null the set
							// stays empty.
							token = value.split(",");
						
							for (int i = 0; i < token.length; i++) {
								permission.add(token[i]);
							}
						} 
						// The cast requires PROGRAM_ID to come back as a BigDecimal; any other
						// type throws ClassCastException, and null throws NullPointerException.
						String proName = ((BigDecimal) menuRow.getAttribute("PROGRAM_ID")).toString();
						name = (String) menuRow.getAttribute("PROGRAM_NAME");
						
						tempExtInfo = new HashMap();
						tempExtInfo.put("PROGRAM_ID",menuRow.getAttribute("PROGRAM_ID"));
						tempExtInfo.put("PROGRAM_KEY",menuRow.getAttribute("PROGRAM_KEY"));	
						tempExtInfo.put("PROGRAM_NAME",menuRow.getAttribute("PROGRAM_NAME"));	
						tempExtInfo.put("PROGRAM_URL",menuRow.getAttribute("PROGRAM_URL"));	
						tempExtInfo.put("PARAMETER",menuRow.getAttribute("PARAMETER"));	
						tempExtInfo.put("CONNECTION_TYPE",menuRow.getAttribute("CONNECTION_TYPE"));	
						tempExtInfo.put("DESCRIPTION",menuRow.getAttribute("PGRM_DESC"));	
						tempExtInfo.put("BUTTON_FLAG",menuRow.getAttribute("BUTTON_FLAG"));
						tempExtInfo.put("HOST_URL",menuRow.getAttribute("HOST_URL"));	
						String serviceName = (String) menuRow.getAttribute("SERVICE_NAME");

						//프로그램 매핑 테이블의 프롬프트 보여줄지 안보여줄지 여부값
						tempExtInfo.put("PROMPT_DISPLAY_FLAG",menuRow5.getAttribute("PROMPT_DISPLAY_FLAG"));
						// Root-level leaves are named by PROGRAM_NAME and, unlike nested leaves,
						// carry no OPEN_TYPE in their extra info.
						subMenu = new PosMesMenu(name, pageId, null,programUrl, permission, tempExtInfo, serviceName);
						
						subMenuList2.add(subMenu);
					}
				}

				// Nested menus are built recursively first, and this menu's program leaves are
				// appended after them.
				subMenuList = createSubMenu(id, dao);
				subMenuList.addAll(subMenuList2);

				// The root entry carries only its name, its children and its menu columns.
				rootChildMenu = new PosMesMenu(menuName, null, subMenuList, null, null, extInfo, null);

				rootMenuList.add(rootChildMenu);

			}

			// PosMesDBSecurityLoader reads this key from the same context when it builds the
			// PosUser.
			posContext.put("root_menu_list", rootMenuList);
			
			return "success";
		} else
			throw new PosSecurityLoaderException("Can not load Menu Info because the User [" + posContext.get("user_id") + "] didn't have valid menu");
	}

	/**
	 * Returns the child menus of menuid, each holding its own nested menus followed by its program
	 * leaves. An id with no glue_security.sub.menu rows yields an empty list, which is where the
	 * recursion stops.
	 */
	private List createSubMenu(Object menuid, PosGenericDao dao) {
		List subMenus = new ArrayList();

		List nodeList = null;
		PosParameter param = new PosParameter();
		param.setWhereClauseParameter(0, menuid);
		PosRowSet rowSet3 = dao.find("glue_security.sub.menu", param);
		PosRow rowSetChild = null;
		String menuName = null;
		String pageId = null;
		String url = null;
		HashSet permission = null;
		Object menuId = null;
		PosRowSet menuItems = null;
		PosRow menuItem = null;
		PosMesMenu subMenu = null;
		
		Map extInfo = null;
		Map tempExtInfo = null;
		List procInfo = null;
		
		String procNm = null;
		Object proNo = null;
		PosMesMenu programInfo = null;
		
		while (rowSet3.hasNext()) {
			rowSetChild = rowSet3.next();
			menuName = (String) rowSetChild.getAttribute("MENU_NAME");
			menuId = rowSetChild.getAttribute("MENU_ID");
			
			extInfo = new HashMap();
			extInfo.put("MENU_ID",rowSetChild.getAttribute("MENU_ID"));
			extInfo.put("MENU_KEY",rowSetChild.getAttribute("MENU_KEY"));	
			extInfo.put("MENU_NAME",rowSetChild.getAttribute("MENU_NAME"));	
			extInfo.put("MENU_TYPE",rowSetChild.getAttribute("MENU_TYPE"));					
			extInfo.put("DISPLAY_NAME",rowSetChild.getAttribute("DISPLAY_NAME"));	
			extInfo.put("DISPLAY_FLAG",rowSetChild.getAttribute("DISPLAY_FLAG"));	
			extInfo.put("DESCRIPTION",rowSetChild.getAttribute("DESCRIPTION"));
			
			// menuId매핑프로그램 Id 추출
				subMenu = new PosMesMenu(menuName, null, null, null, null, extInfo, null);					

					PosParameter param5 = new PosParameter();
					param5.setWhereClauseParameter(0, menuId);

					PosRowSet rowSet5 = dao.find("glue_security.menu.program", param5);
					List subMenuList2 = new ArrayList();
					
					PosRow menuRow5 = null;
					Object mapValue5 = null;
					
					PosRowSet rowSet = null;
					PosRow menuRow = null;
					
					
					while (rowSet5.hasNext()) {
						menuRow5 = rowSet5.next();
						// At this level a null PROGRAM_ID is still passed to the program query.
						mapValue5 = menuRow5.getAttribute("PROGRAM_ID");

						param = new PosParameter();
						param.setWhereClauseParameter(0, mapValue5);

						
						rowSet = dao.find("glue_security.program.info", param);					

						// hasNext has the same effect as the count check at root level: only the
						// first program row is used.
						if (rowSet.hasNext()) {						
							menuRow = rowSet.next();
							url = (String) menuRow.getAttribute("PROGRAM_URL");
							pageId = (String) menuRow.getAttribute("PAGE_ID");
							permission = new HashSet();

							// At this level permissions come from BUTTON_FLAG, falling back to
							// PROGRAM_KEY, and are split on commas the same way.
							String value = (String) menuRow.getAttribute("BUTTON_FLAG");
							String token[] = null;
							
							if (value == null) {
								value = (String) menuRow.getAttribute("PROGRAM_KEY");
							}

							if (value != null) {
								token = value.split(",");
							
								for (int i = 0; i < token.length; i++) {
									permission.add(token[i]);
								}
							} 
							
							// Nested leaves take PROGRAM_NAME as their name, and their extra info
							// also records OPEN_TYPE.
							String proName = (String) menuRow.getAttribute("PROGRAM_NAME");
							
							tempExtInfo = new HashMap();
							tempExtInfo.put("PROGRAM_ID",menuRow.getAttribute("PROGRAM_ID"));
							tempExtInfo.put("PROGRAM_KEY",menuRow.getAttribute("PROGRAM_KEY"));	
							tempExtInfo.put("PROGRAM_NAME",menuRow.getAttribute("PROGRAM_NAME"));	
							tempExtInfo.put("PROGRAM_URL",menuRow.getAttribute("PROGRAM_URL"));	
							tempExtInfo.put("PARAMETER",menuRow.getAttribute("PARAMETER"));	
							tempExtInfo.put("CONNECTION_TYPE",menuRow.getAttribute("CONNECTION_TYPE"));	
							tempExtInfo.put("DESCRIPTION",menuRow.getAttribute("PGRM_DESC"));	
							tempExtInfo.put("BUTTON_FLAG",menuRow.getAttribute("BUTTON_FLAG"));
							tempExtInfo.put("HOST_URL",menuRow.getAttribute("HOST_URL"));	
							//프로그램 매핑 테이블의 프롬프트 보여줄지 안보여줄지 여부값
							tempExtInfo.put("PROMPT_DISPLAY_FLAG",menuRow5.getAttribute("PROMPT_DISPLAY_FLAG"));
							tempExtInfo.put("OPEN_TYPE",menuRow.getAttribute("OPEN_TYPE"));
							String serviceName = (String) menuRow.getAttribute("SERVICE_NAME");
							
							programInfo = new PosMesMenu(proName, pageId, null, url, permission,tempExtInfo,serviceName);
							subMenuList2.add(programInfo);
						}
					}
				// Depth first: menus below this child are built before its program leaves are
				// appended.
				nodeList = createSubMenu(menuId, dao);

				nodeList.addAll(subMenuList2);
				// The list is attached only once it is complete, so each child holds its menus
				// first and then its programs.
				subMenu.setSubMenus(nodeList);
				subMenus.add(subMenu);
		}

		return subMenus;
	}

}
