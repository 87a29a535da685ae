package com.zentalin.glue.dao.manager;

import java.io.Serializable;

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
}
