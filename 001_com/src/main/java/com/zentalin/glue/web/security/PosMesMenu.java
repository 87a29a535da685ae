/*
 * Searches a menu tree for the node whose page ID matches a requested page, ignoring case and
 * surrounding spaces. The first isPermitPage searches depth-first and returns the first node that
 * matches, which must also agree with its PROGRAM_ID when a program ID is given. The second visits
 * every branch, passing the best match so far into each child call, and getHigherPriorty picks
 * between duplicate matches.
 */
package com.zentalin.glue.web.security;

import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class PosMesMenu extends PosMenu {
	
	public PosMesMenu(String name, String pageID, List subMenus, String url, HashSet permitEvent, Map info, String service){
		super(name, pageID, subMenus, url, permitEvent, info, service);
	}	
	
	/**
	 *  page가 Menu에 속하는지를 조사
	 *  @param	pageID(reqPageID)
	 *  @return	PosMenu
	 */
	public PosMenuIF isPermitPage(String reqPageID, String programID){
		if(reqPageID == null) return null;
		PosMenuIF currentpage = null;
		String _pageID = this.getPageID();
		if(_pageID != null && _pageID.trim().equalsIgnoreCase(reqPageID.trim())){			
			if(programID==null){
				System.out.println("pgmID is null");
				return this;
			}
			// PROGRAM_ID is read from the info map as a BigDecimal and compared as text, so "12"
			// matches but "12.0" does not.
			String pgmID = ((BigDecimal)this.getInfo().get("PROGRAM_ID")).toString();	
			if(pgmID.equals(programID)){
				System.out.println("pgmID equals programID"+programID);
				return this;
			}
			else{
				System.out.println("pgmID doesn't equals programID"+programID);
			}				
		}	
		// A matching page with the wrong program ID falls through here, so its children are still
		// searched.
		List _subMenus = this.getSubMenus();
		if(_subMenus != null){
			PosMesMenu menu = null;
			for (int i = 0 ; i < _subMenus.size(); i++){
				menu = (PosMesMenu)_subMenus.get(i);
				currentpage = menu.isPermitPage(reqPageID, programID);
				if(currentpage != null) return currentpage;
			}
			return null;
		}
		else
			return null;
	}	
	
	/**
	 *  page가 Menu에 속하는지를 조사함.
	 *  Page가 중복해서 존재할 경우에는,
	 *  PermitEvent가 더 많은 부분을 리턴한다.
	 * 
	 *  @param	pageID(reqPageID)
	 *  @return	PosMenu
	 */
	public PosMenuIF isPermitPage(String reqPageID, PosMenuIF _menu){
		
		if(reqPageID == null) {
			PosLog logger = PosLogFactory.getLogger(PosMesMenu.class);
			logger.logWarn("pageID is null");
			return _menu;
		}
		PosMenuIF currentpage = null;
		String _pageID = this.getPageID();
		
		if(_pageID != null && _pageID.trim().equalsIgnoreCase(reqPageID.trim())){			
	
			// A matching node returns at once, so its own sub-menus are never searched for a
			// further duplicate.
			return this.getHigherPriorty(this, _menu);
		}	
		List _subMenus = this.getSubMenus();
		if(_subMenus != null){
			PosMesMenu menu = null;
			currentpage = _menu;
			for (int i = 0 ; i < _subMenus.size(); i++){
				menu = (PosMesMenu)_subMenus.get(i);
				// Each child receives the result of the previous child, so the best match keeps
				// being carried through all sibling branches.
				currentpage = menu.isPermitPage(reqPageID, currentpage);
			}
		}
		return currentpage==null ? _menu:currentpage;
	}

	/**
	 * 둘이 중복되었을 때, PermitEvent가 더 많은 것을 리턴한다.
	 * 같으면 highestMenu를 리턴한다.
	 * @param currentMenu
	 * @param highestMenu
	 * @return
	 */
	PosMenuIF getHigherPriorty(PosMenuIF currentMenu, PosMenuIF highestMenu){
		if(highestMenu == null) return currentMenu;
		
		HashSet c_infoMap = currentMenu.getPermitEvent();
		HashSet h_infoMap = highestMenu.getPermitEvent();
		
		// Only a strictly larger permit set wins: with 3 events each, the earlier-found
		// highestMenu is kept.
		if(c_infoMap.size() > h_infoMap.size())
			return currentMenu;
		else
			return highestMenu;
	}
}
