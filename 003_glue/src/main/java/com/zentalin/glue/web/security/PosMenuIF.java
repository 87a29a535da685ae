package com.zentalin.glue.web.security;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * One node of a menu tree whose children come from getSubMenus. The raw HashSet, List and Map
 * types carry no element type, so readers must cast what they get out.
 */
public interface PosMenuIF {
	public String getName();

	public void setName(String name);

	public HashSet getPermitEvent();

	public void setPermitEvent(HashSet permitEvent);

	public List getSubMenus();

	public void setSubMenus(List subMenus);

	public String getUrl();

	public void setUrl(String url);

	public String getService();

	public void setService(String service);

	public boolean isPermitAction(String action);

	/**
	 * @param curPage
	 *            현재 페이지의 고유 ID이며, 메뉴 이동에 기준이 된다.
	 * @return PosMenuIF 타겟 페이지의 PosMenuIF.
	 */
	public PosMenuIF isPermitPage(String curPage);

	public Map getInfo();

	public void setInfo(Map info);

	/**
	 * Sub 메뉴가 없는 마지막 레벨 여부를 반환한다. 즉, 사용자가 직접 선택할 수 있는 메뉴 여부이다.
	 * 
	 * @return 사용자가 직접 선택할 수 있는 메뉴 여부
	 */
	public boolean isLeafMenu();

	/**
	 * 화면의 고유 식별자를 반환한다.
	 * 
	 * @return 화면 식별자
	 */
	public String getPageID();

	public void setPageID(String pageID);

	/**
	 * 모든 레벨을 순환하면서, 고유 식별자가 같은 메뉴를 대상으로 isCurPage 값을 false로 초기화한다.
	 */
	public void clearCurPage();
}
