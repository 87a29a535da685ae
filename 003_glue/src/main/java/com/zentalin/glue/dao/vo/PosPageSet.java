package com.zentalin.glue.dao.vo;

/**
 * Page set interface
 * PosRowSet is extended
 *
 */
public interface PosPageSet extends PosRowSet {

	/**
	 * @return the totalRowCount
	 */
	public abstract int getTotalRowCount();

	/**
	 * @param totalRowCount the totalRowCount to set
	 */
	public abstract void setTotalRowCount(int totalRowCount);

	/**
	 * @param pageSize the pageSize to set
	 */
	public abstract void setPageSize(int pageSize);

	/**
	 * @return the pageSize
	 */
	public abstract int getPageSize();

	/**
	 * @param currentPage the currentPage to set
	 */
	public abstract void setCurrentPage(int currentPage);

	/**
	 * @return the currentPage
	 */
	public abstract int getCurrentPage();

}
