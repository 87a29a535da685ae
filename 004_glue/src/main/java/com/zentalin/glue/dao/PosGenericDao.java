package com.zentalin.glue.dao;

import com.zentalin.glue.dao.manager.PosQueryManager;
import com.zentalin.glue.dao.sequence.PosSequence;
import com.zentalin.glue.dao.vo.PosParameter;
import com.zentalin.glue.dao.vo.PosRowSet;

import java.sql.CallableStatement;
import java.sql.Connection;

/**
 * JDBC 연동을 위한 DAO 구현체가 구현해야 할 인터페이스.
 */
public interface PosGenericDao {

	/**
	 * Codes for the kind of statement. SELECT, UPDATE, INSERT and DELETE must keep distinct
	 * values, since code comparing them cannot tell equal codes apart.
	 */
	public static final int SELECT = 1;

	public static final int UPDATE = 2;

	public static final int INSERT = 3;

	public static final int DELETE = 4;

	/**
	 * PosJdbcTemplate.getGlueFetchSize returns this value whenever the current thread has set no
	 * fetch size of its own. Changing it therefore changes every query run without an explicit
	 * size.
	 */
	public static final int DEFAULT_FETCH_SIZE = 100;
	
	public static final int DEFAULT_BATCH_UPDATE_SIZE = 30000;

	/**
	 * SQL 스크립트 질의를 관리하는 {@link PosQueryManager}객체를 얻는다.
	 * @return {@link PosQueryManager}객체
	 */
	PosQueryManager getQueryManager();

	/**
	 * 지정된 SQL WHERE문에 대하여 SQL 레코드 삭제.
	 * @param tableName 테이블 이름
	 * @return 삭제된 레코드 수
	 */
	int delete(String tableName);

	/**
	 * 지정된 SQL WHERE문에 대하여 SQL 레코드 삭제.
	 * @param tableName 테이블 이름
	 * @param param where 절 조건
	 * @return 삭제된 레코드 수
	 */
	int delete(String tableName, PosParameter param);

	/**
	 * 지정된 SQL DML 질의 스크립트로 레코드 삭제.
	 * @param queryName 스크립트 이름
	 */
	int deleteByQueryStatement(String queryName);

	/**
	 * 지정된 SQL DML 질의 스크립트로 레코드 삭제.
	 * @param queryName 스크립트 이름
	 * @param param 조건절
	 */
	int deleteByQueryStatement(String queryName, PosParameter param);

	/**
	 * 지정된 SQL DML 질의 스크립트로 레코드 삭제.
	 * @param queryName 스크립트 이름
	 * @param param 조건절
	 * @param throwsNoData true면 대상 건수가 없을 경우 예외를 발생
	 */
	int deleteByQueryStatement(String queryName, PosParameter param, boolean throwsNoData);

	/**
	 * SQL 레코드 조회.
	 * @param tableName 테이블 이름
	 * @return 질의된 결과
	 */
	PosRowSet find(String tableName);

	/**
	 * 지정된 SQL WHERE문에 대하여 SQL 레코드 조회.
	 * @param tableName 테이블 이름
	 * @param param where 절 조건
	 * @return 질의된 결과
	 */
	PosRowSet find(String tableName, PosParameter param);

	/**
	 * SQL 레코드 조회.
	 * @param tableName 테이블 이름
	 * @param orderby orderby 절 조건
	 * @param param where 절 조건
	 * @return 질의된 결과
	 */
	PosRowSet find(String tableName, String orderby, PosParameter param);

	/**
	 * SQL 레코드 조회.
	 * @param tableName 테이블 이름
	 * @param columns 조회를 원하는 컬럼
	 * @param orderby orderby 절 조건
	 * @param param where 절 조건
	 * @return 질의된 결과
	 */
	PosRowSet find(String tableName, String columns, String orderby, PosParameter param);

	/**
	 * 지정된 SQL DML 질의 스크립트로 레코드 조회.
	 * @param queryName 스크립트 이름
	 * @return 질의된 결과
	 */
	PosRowSet findByQueryStatement(String queryName);

	/**
	 * 지정된 SQL DML 질의 스크립트로 레코드 조회.
	 * @param queryName 스크립트 이름
	 * @param param 조건절
	 * @return 질의된 결과
	 */
	PosRowSet findByQueryStatement(String queryName, PosParameter param);

	/**
	 * 지정된 SQL DML 질의 스크립트로 레코드 조회.
	 * @param queryName 스크립트 이름
	 * @param param 조건절
	 * @param throwsNoData true면 조회된 건수가 없을 경우 예외를 발생하며 false면 null 레퍼런스를 리턴
	 * @return 질의된 결과
	 */
	PosRowSet findByQueryStatement(String queryName, PosParameter param, boolean throwsNoData);

	/**
	 * 지정된 SQL DML 질의 스크립트로 레코드 조회.
	 * @param queryName 스크립트 이름
	 * @param orderby orderby 절 조건
	 * @param param 조건절
	 * @return 질의된 결과
	 */
	PosRowSet findByQueryStatement(String queryName, String orderby, PosParameter param);

	/**
	 * 지정된 SQL DML 질의 스크립트로 레코드 조회.
	 * @param queryName 스크립트 이름
	 * @param orderby orderby 절 조건
	 * @param param 조건절
	 * @param throwsNoData true면 조회된 건수가 없을 경우 예외를 발생하며 false면 null 레퍼런스를 리턴
	 * @return 질의된 결과
	 */
	PosRowSet findByQueryStatement(String queryName, String orderby, PosParameter param, boolean throwsNoData);

	/**
	 * 지정된 SQL DML 질의 스크립트로 레코드 조회.
	 * @param queryName 스크립트 이름
	 * @param columns 조회를 원하는 컬럼
	 * @param orderby orderby 절 조건
	 * @param param 조건절
	 * @return 질의된 결과
	 */
	PosRowSet findByQueryStatement(String queryName, String columns, String orderby, PosParameter param);

	/**
	 * 지정된 SQL DML 질의 스크립트로 레코드 조회.
	 * @param queryName 스크립트 이름
	 * @param columns 조회를 원하는 컬럼
	 * @param orderby orderby 절 조건
	 * @param param 조건절
	 * @param throwsNoData true면 조회된 건수가 없을 경우 예외를 발생하며 false면 null 레퍼런스를 리턴
	 * @return 질의된 결과
	 */
	PosRowSet findByQueryStatement(String queryName, String columns, String orderby, PosParameter param, boolean throwsNoData);

	/**
	 * SQL 레코드 조회.
	 * @param tableName 테이블 이름
	 * @param pageNumber 조회할 페이지 번호
	 * @param pageSize 한 페이지에 들어갈 row의 개수
	 * @return 질의된 결과
	 */
	PosRowSet findForNavigationPage(String tableName, int pageNumber, int pageSize);

	/**
	 * 지정된 SQL WHERE문에 대하여 SQL 레코드 조회.
	 * @param tableName 테이블 이름
	 * @param param where 절 조건
	 * @param pageNumber 조회할 페이지 번호
	 * @param pageSize 한 페이지에 들어갈 row의 개수
	 * @return 질의된 결과
	 */
	PosRowSet findForNavigationPage(String tableName, PosParameter param, int pageNumber, int pageSize);

	/**
	 * SQL 레코드 조회.
	 * @param tableName 테이블 이름
	 * @param orderby orderby 절 조건
	 * @param param where 절 조건
	 * @param pageNumber 조회할 페이지 번호
	 * @param pageSize 한 페이지에 들어갈 row의 개수
	 * @return 질의된 결과
	 */
	PosRowSet findForNavigationPage(String tableName, String orderby, PosParameter param, int pageNumber, int pageSize);

	/**
	 * SQL 레코드 조회.
	 * @param tableName 테이블 이름
	 * @param columns 조회를 원하는 컬럼
	 * @param orderby orderby 절
	 * @param param where절
	 * @param pageNumber 조회할 페이지 번호
	 * @param pageSize 한 페이지에 들어갈 row의 개수
	 * @return 질의된 결과
	 */
	PosRowSet findForNavigationPage(String tableName, String columns, String orderby, PosParameter param,
									int pageNumber, int pageSize);

	/**
	 * 지정된 SQL DML 질의 스크립트로 레코드 조회.
	 * @param queryName 스크립트 이름
	 * @param pageNumber 조회할 페이지 번호
	 * @param pageSize 한 페이지에 들어갈 row의 개수
	 * @return 질의된 결과
	 */
	PosRowSet findForNavigationPageByQuery(String queryName, int pageNumber, int pageSize);

	/**
	 * 지정된 SQL DML 질의 스크립트로 레코드 조회.
	 * @param queryName 스크립트 이름
	 * @param param 조건절
	 * @param pageNumber 조회할 페이지 번호
	 * @param pageSize 한 페이지에 들어갈 row의 개수
	 * @return 질의된 결과
	 */
	PosRowSet findForNavigationPageByQuery(String queryName, PosParameter param, int pageNumber, int pageSize);

	/**
	 * 지정된 SQL DML 질의 스크립트로 레코드 조회.
	 * @param queryName 스크립트 이름
	 * @param param where절 조건
	 * @param pageNumber 조회할 페이지 번호
	 * @param pageSize 한 페이지에 들어갈 row의 개수
	 * @param throwsNoData true면 조회된 건수가 없을 경우 예외를 발생하며 false면 null 레퍼런스를 리턴
	 * @return 질의된 결과
	 */
	PosRowSet findForNavigationPageByQuery(String queryName, PosParameter param, int pageNumber, int pageSize,
										   boolean throwsNoData);

	/**
	 * 지정된 SQL DML 질의 스크립트로 레코드 조회.
	 * @param queryName 스크립트 이름
	 * @param orderby orderby 절 조건
	 * @param param where 절 조건
	 * @param pageNumber 조회할 페이지 번호
	 * @param pageSize 한 페이지에 들어갈 row의 개수
	 * @return 질의된 결과
	 */
	PosRowSet findForNavigationPageByQuery(String queryName, String orderby, PosParameter param, int pageNumber, int pageSize);

	/**
	 * 지정된 SQL DML 질의 스크립트로 레코드 조회.
	 * @param queryName 스크립트 이름
	 * @param orderby orderby 절 조건
	 * @param param where 절 조건
	 * @param pageNumber 조회할 페이지 번호
	 * @param pageSize 한 페이지에 들어갈 row의 개수
	 * @param throwsNoData true면 조회된 건수가 없을 경우 예외를 발생하며 false면 null 레퍼런스를 리턴
	 * @return 질의된 결과
	 */
	PosRowSet findForNavigationPageByQuery(String queryName, String orderby, PosParameter param, int pageNumber, int pageSize,
										   boolean throwsNoData);

	/**
	 * 지정된 SQL DML 질의 스크립트로 레코드 조회.
	 * @param queryName 스크립트 이름
	 * @param columns 조회를 원하는 컬럼
	 * @param orderby orderby 절
	 * @param param where 절 조건
	 * @param pageNumber 조회할 페이지 번호
	 * @param pageSize 한 페이지에 들어갈 row의 개수
	 * @return 질의된 결과
	 */
	PosRowSet findForNavigationPageByQuery(String queryName, String columns, String orderby, PosParameter param,
										   int pageNumber, int pageSize);

	/**
	 * Paged query by script name with explicit columns and order by. It takes the same parameters
	 * as the overload above. throwsNoData has the same meaning as in the other overloads: true
	 * raises an exception when no row is found, and false returns a null reference. pageNumber
	 * counts from 1. A pageNumber of 0 or below is read as the first page by PosJdbcTemplate's
	 * paging. A pageSize below 1 yields an empty page there.
	 */
	PosRowSet findForNavigationPageByQuery(String queryName, String columns, String orderby, PosParameter param,
										   int pageNumber, int pageSize, boolean throwsNoData);

	/**
	 * SQL 레코드 추가.
	 * @param sql SQL INSERT 명령
	 * @return 추가된 레코드 수
	 */
	int insert(String sql);

	/**
	 * SQL 레코드 추가.
	 * @param sql SQL INSERT 명령
	 * @param param where 조건절의 값들
	 * @return 추가된 레코드 수
	 */
	int insert(String sql, PosParameter param);

	/**
	 * 지정된 SQL DML 질의 스크립트로 레코드 추가.
	 * @param queryName 스크립트 이름
	 * @return 레코드 추가 건수
	 */
	int insertByQueryStatement(String queryName);

	/**
	 * 지정된 SQL DML 질의 스크립트로 레코드 추가.
	 * @param queryName 스크립트 이름
	 * @param param 조건절 값들
	 * @return 레코드 추가 건수
	 */
	int insertByQueryStatement(String queryName, PosParameter param);

	/**
	 * 지정된 SQL DML 질의 스크립트로 레코드 추가.
	 * @param queryName 스크립트 이름
	 * @param param 조건절 값들
	 * @param throwsNoData true면 대상 건수가 없을 경우 예외를 발생
	 * @return 레코드 추가 건수
	 */
	int insertByQueryStatement(String queryName, PosParameter param, boolean throwsNoData);

	/**
	 * SQL 레코드 갱신.
	 * @param sql SQL UPDATE 명령
	 * @return 갱신된 레코드 수
	 */
	int update(String sql);

	/**
	 * SQL 레코드 갱신.
	 * @param sql SQL UPDATE 명령
	 * @param param Where 조건절의 값들
	 * @return 갱신된 레코드 수
	 */
	int update(String sql, PosParameter param);

	/**
	 * 지정된 SQL DML 질의 스크립트로 레코드 갱신.
	 * @param queryName 스크립트 이름
	 * @return 갱신된 레코드 수
	 */
	int updateByQueryStatement(String queryName);

	/**
	 * 지정된 SQL DML 질의 스크립트로 레코드 갱신.
	 * @param queryName 스크립트 이름
	 * @param param Where 조건절의 값들
	 * @return 갱신된 레코드 수
	 */
	int updateByQueryStatement(String queryName, PosParameter param);

	/**
	 * 지정된 SQL DML 질의 스크립트로 레코드 갱신.
	 * @param queryName 스크립트 이름
	 * @param param Where 조건절의 값들
	 * @param throwsNoData true면 대상 건수가 없을 경우 예외를 발생
	 * @return 갱신된 레코드 수
	 */
	int updateByQueryStatement(String queryName, PosParameter param, boolean throwsNoData);

	/**
	 * JDBC 연결 객체를 얻는다.
	 * @return 얻어진 {@link Connection} 객체
	 */
	Connection getDBConnection();

	/**
	 * {@link CallableStatement} 객체를 얻는다.
	 * @param call 데이터베이스 내 저장 프로시져 호출 구문
	 * @return 얻어진 {@link CallableStatement} 객체
	 */
	CallableStatement getCallableStatement(String call);

	/**
	 * 각 데이터베이스 별 쿼리구문의 시퀀스 값을 불러올 수 있는 인터페이스 ({@link PosSequence})객체를 얻는다.
	 * @return PosSequence 객체
	 */
	PosSequence getSequence();

	/**
	 * 배치작업시 사용할 목적으로 만들어진 메소드.
	 */
	int[] batchUpdate(String query, PosParameter[] params);

	/**
	 * 배치작업시 사용할 목적으로 만들어진 메소드.
	 */
	int[] batchUpdateByQueryStatement(String queryName, PosParameter[] params);
}
