package com.zentalin.glue.dao.manager;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * XML로 된 Query를 정의하는 정보를 리턴한다.
 * 
 */
public class PosQueryDefinition implements Serializable {

	private String queryStatement;

	private int fetchSize;

	private String id;

	private boolean whereClause;

	/** The statement as written in the query file (named parameters still as :name). */
	private String rawQueryStatement;

	private boolean includedNamedParameter;

	/** Parameter names in order of use; null until the statement is parsed. */
	private List namedParameter;

	/** Dynamic where groups: maps with "set" (PosWhereDefinition) and "conjunction". */
	private List whereClauseList;

	private String orderby;

	/** Placeholders of the statement itself, bound before the dynamic where clauses. */
	private int fixedBindingCnt;

	/** Dynamic where clauses, one parameter slot each. */
	private int bindingCnt;

	private static final int DEFAULT_FETCH_SIZE = 100;

	public PosQueryDefinition() {
		this.fetchSize = DEFAULT_FETCH_SIZE;
	}

	/**
     * @param id Query ID
     * @param query Query문
     * @param maxRows Fetch Size
     */
	public PosQueryDefinition(String id, String query, String maxRows) {
		this.id = id;
		this.queryStatement = query;
		this.rawQueryStatement = query;
		try {
			this.fetchSize = Integer.valueOf(maxRows).intValue();
		} catch (Exception e) {
			this.fetchSize = DEFAULT_FETCH_SIZE;
		}
	}

	/**
	 * @return Query문 반환
	 */
	public String getQueryStatement() {
		return queryStatement;
	}

	/**
	 * @param raw true for the statement as written in the query file, false for the statement run
	 */
	public String getQueryStatement(boolean raw) {
		return (raw && rawQueryStatement != null) ? rawQueryStatement : queryStatement;
	}

	/**
	 * 쿼리 설정
	 * @param query 쿼리
	 */
	public void setQueryStatement(String query) {
		this.queryStatement = query;
	}

	/**
	 * @return Row 페치 수 반환
	 */
	public int getFetchSize() {
		return fetchSize;
	}

	/**
	 * Row 페치 수 설정
	 * @param fetchCount Row 페치 수
	 */
	public void setFetchSize(int fetchCount) {
		this.fetchSize = fetchCount;
	}

	/**
	 * @return ID 반환
	 */
	public String getId() {
		return id;
	}

	/**
	 * ID 설정
	 * @param id ID
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * configuration 정보 반환
	 * ToStringBuilder.reflectionToString 사용-commons-lang.jar
	 * @return String 설정 정보
	 */
	public String toString() {
		// Reflection prints every field, including the full query text.
		return ToStringBuilder.reflectionToString(this, ToStringStyle.DEFAULT_STYLE);
	}

	public boolean isWhereClause() {
		return whereClause;
	}

	/**
	 * 쿼리문이 Where 절을 임의로 추가하는 사항인지 여부를 설정한다.
	 * @param isWhereClause
	 */
	public void setIsWhereClause(boolean isWhereClause) {
		this.whereClause = isWhereClause;
	}

	public boolean isIncludedNamedParameter() {
		return includedNamedParameter;
	}

	public void setIncludedNamedParameter(boolean includedNamedParameter) {
		this.includedNamedParameter = includedNamedParameter;
	}

	public List getNamedParameter() {
		return namedParameter;
	}

	public void setNamedParameter(List namedParameter) {
		this.namedParameter = namedParameter;
	}

	public boolean isIncludedDynamicWhere() {
		return whereClauseList != null && whereClauseList.size() > 0;
	}

	public List getWhereClause() {
		return whereClauseList;
	}

	public void setWhereClause(List whereClauseList) {
		this.whereClauseList = whereClauseList;
	}

	public String getOrderby() {
		return orderby;
	}

	public void setOrderby(String orderby) {
		this.orderby = orderby;
	}

	public int getFixedBindingCnt() {
		return fixedBindingCnt;
	}

	public void setFixedBindingCnt(int fixedBindingCnt) {
		this.fixedBindingCnt = fixedBindingCnt;
	}

	public int getBindingCnt() {
		return bindingCnt;
	}

	public void setBindingCnt(int bindingCnt) {
		this.bindingCnt = bindingCnt;
	}
}
