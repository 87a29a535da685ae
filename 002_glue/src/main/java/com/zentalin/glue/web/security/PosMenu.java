package com.zentalin.glue.web.security;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class PosMenu implements Cloneable, Serializable, PosMenuIF {
	
	private static final long serialVersionUID = 1L;
	private List subMenus            = null;
	private String url               = null;
	private HashSet permitEvent      = null;
	private String name              = null;
	private Map info                 = null;
	private String pageID            = null;
	private String service			 = null;
	
	private final static ThreadLocal curPage = new ThreadLocal();

	public PosMenu() {
		super();
	}
	
	public PosMenu(String name,String pageID, List subMenus, 
						String url, HashSet permitEvent, Map info, String service) {
		this.subMenus = subMenus;
		this.url = url;
		this.permitEvent = permitEvent;
		this.name = name;
		this.info = info;
		this.pageID  = pageID;
		this.service = service;
	}
	public static PosMenuIF getCurPage(){
		return (PosMenuIF)curPage.get();
	}
	
	public static void setCurPage( PosMenuIF curPageMenu ){
		curPage.set( curPageMenu );
	}
	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return name;
	}
	/**
	 * @param name The name to set.
	 */
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * @return Returns the permitEvent.
	 */
	public HashSet getPermitEvent() {
		return permitEvent;
	}
	/**
	 * @param permitEvent The permitEvent to set.
	 */
	public void setPermitEvent(HashSet permitEvent) {
		this.permitEvent = permitEvent;
	}
	/**
	 * @return Returns the subMenus.
	 */
	public List getSubMenus() {
		return subMenus;
	}
	/**
	 * @param subMenus The subMenus to set.
	 */
	public void setSubMenus(List subMenus) {
		this.subMenus = subMenus;
	}
	/**
	 * @return Returns the url.
	 */
	public String getUrl() {
		return url;
	}
	/**
	 * @param url The url to set.
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * @return Returns the service.
	 */
	public String getService() {
		return service;
	}
	/**
	 * @param service The service to set.
	 */
	public void setService(String service) {
		this.service = service;
	}
	
	public boolean isPermitAction(String action){
		boolean permit = true;
		if(this.permitEvent != null)
			permit = this.permitEvent.contains(action);
		return permit;
	}
	public PosMenuIF isPermitPage(String reqPageID){
		
		PosMenuIF currentpage  = null;
		if(this.pageID != null && this.pageID.trim().equalsIgnoreCase(reqPageID.trim())){
			return this;
		}
		
		PosMenu menu = null;
		if(this.subMenus != null){
			for(int i = 0; i < this.subMenus.size(); i++){
				menu = (PosMenu)this.subMenus.get(i);
				currentpage = menu.isPermitPage(reqPageID);
				if(currentpage != null)
					return currentpage;
			}
			return null;
		}else{
			return null;
		}
	}
	
	/**
	 * @return Returns the info.
	 */
	public Map getInfo() {
		return info;
	}
	/**
	 * @param info The info to set.
	 */
	public void setInfo(Map info) {
		this.info = info;
	}

	public boolean isLeafMenu() {
		boolean isLeaf = false;
		if(this.url != null)
			isLeaf = true;
		
		return isLeaf;
	}
	public String getPageID() {
		return pageID;
	}
	public void setPageID(String pageID) {
		this.pageID = pageID;
	}
	
	public void clearCurPage(){
		curPage.set(null);
	}
	
	
}
