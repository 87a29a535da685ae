package com.zentalin.glue.dao;

import com.zentalin.glue.dao.vo.PosCursorBasedRowSet;
import com.zentalin.glue.dao.vo.PosRowSet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.InvalidDataAccessApiUsageException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ParameterDisposer;
import org.springframework.jdbc.core.PreparedStatementCallback;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.ResultReader;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.RowMapperResultReader;
import org.springframework.jdbc.core.SqlProvider;
import org.springframework.jdbc.core.SqlTypeValue;
import org.springframework.jdbc.core.StatementCallback;
import org.springframework.jdbc.core.StatementCreatorUtils;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.support.JdbcUtils;

/**
 * 기존 JdbcTemplate을 상속받아 두가지 기능을 추가한다.
 * <ul>
 * <li>페이지 단위로 데이터를 조회한다.
 * <li>대용량 데이터는 cursor 기반의 PosCursorBasedRowSet 으로 조회한다.
 * </ul>
 */
public class PosJdbcTemplate extends JdbcTemplate {
	
	/**
	 * getGlueFetchSize falls back to this when the current thread has set no size.
	 */
	static final int defaultFetchSize = PosGenericDao.DEFAULT_FETCH_SIZE;
	/**
	 * Held per thread so one caller's fetch size never reaches queries on other threads sharing
	 * this template.
	 */
	private ThreadLocal fetchSizeHolder = new ThreadLocal(); // 쓰레드 단위로
																// fetch size
																// 지정을 위한 변수
	private RowMapper columnMapRowMapper = null;

	{
		// Every instance maps rows with PosColumnMapRowMapper, so paged queries get the Blob, Clob
		// and timestamp adjustments.
		columnMapRowMapper = new PosColumnMapRowMapper();
	}

	/**
	 * Default constructor for bean style usage creating.
	 */
	public PosJdbcTemplate() {
		super();
	}

	/**
	 * 지정한 DataSource를 사용하는 PosJdbcTemplate을 생성한다.
	 * @param dataSource JDBC DataSource to obtain connections from
	 */
	public PosJdbcTemplate(DataSource dataSource) {
		super(dataSource);
	}

	/**
	 * Paged query that returns one column-name Map per row of the requested page. pageIndex starts
	 * at 1.
	 */
	public List query(String sql, Object[] args, int rowCount, int pageIndex) throws DataAccessException {
		return queryWithRowMapper(sql, args, getColumnMapRowMapper(), rowCount, pageIndex);
	}

	/**
	 * 페이지를 고려한 질의.
	 * @param sql 조회를 위한 SQL 스크립트
	 * @param rowMapper {@link RowMapper} 구현체
	 * @param rowCount 한페이지에 들어갈 row 수
	 * @param pageIndex 시작 페이지 (1이 처음)
	 * @return 질의의 결과. ({@link RowMapper} 구현체에 따라 다양하다.)
	 * @throws DataAccessException
	 */
	private List queryWithRowMapper(String sql, Object[] args, RowMapper rowMapper, int rowCount, int pageIndex)
			throws DataAccessException {

		return queryWithCallbackHandler(sql, args, new RowMapperResultReader(rowMapper), rowCount, pageIndex);
	}

	/**
	 * 페이지를 고려한 질의.
	 * @param sql SQL 질의
	 * @param args 질의 파라미터
	 * @param callbackHandler result set 핸들러
	 * @param rowCount 한페이지에 들어갈 row 수
	 * @param pageIndex 시작 페이지 (1이 처음)
	 * @return 질의의 결과
	 * @throws DataAccessException
	 */
	private List queryWithCallbackHandler(String sql, Object[] args, RowCallbackHandler callbackHandler, int rowCount, int pageIndex)
			throws DataAccessException {

		return queryWithSetterAndHandler(sql, new _PosArgPreparedStatementSetter(args), callbackHandler, rowCount, pageIndex);
	}

	/**
	 * 페이지를 고려한 질의.
	 * @param sql SQL 질의
	 * @param pss {@link PreparedStatement} 파라미터 setter
	 * @param callbackHandler result set 핸들러
	 * @param rowCount 한페이지에 들어갈 row 수
	 * @param pageIndex 시작 페이지 (1이 처음)
	 * @return 질의의 결과
	 * @throws DataAccessException
	 */
	private List queryWithSetterAndHandler(String sql, PreparedStatementSetter pss, final RowCallbackHandler callbackHandler,
			final int rowCount, final int pageIndex) throws DataAccessException {

		// The result is always read from its first row. Rows before the page are fetched and
		// discarded, not skipped by the database.
		return (List) query(sql, pss, new ResultSetExtractor() {
			// implements ResultSetExtractor
			private final RowCallbackHandler rch = callbackHandler;

			private int pageSize = 0;
			private int zeroBasedPage = 0;
			{
				this.pageSize = rowCount;
				// A pageIndex of 0 or below is treated as the first page.
				if (pageIndex > 0) {
					this.zeroBasedPage = pageIndex - 1;
				}
			}

			public Object extractData(ResultSet rs) throws SQLException {
				// Computed before pageSize is clamped. For example, rowCount 10 and pageIndex 3
				// give skipCount 20, so zero-based rows 20 to 29 reach the handler.
				int skipCount = this.pageSize * this.zeroBasedPage;
				int rowIndex = 0;
				// A page size below 1 means no row is ever processed.
				if (this.pageSize < 1) {
					this.pageSize = 0;
				}

				while (rs.next()) {
					if (rowIndex >= skipCount && rowIndex - skipCount < this.pageSize) {
						this.rch.processRow(rs);
					} else if (rowIndex - skipCount > this.pageSize) {
						break;
					}
					rowIndex++;
				}

				// Handlers that are not ResultReaders keep the rows themselves, so the caller gets
				// null.
				if (this.rch instanceof ResultReader) {
					return ((ResultReader) this.rch).getResults();
				}
				return null;
			}
		});
	}

	public List query(String sql, Object[] args, RowCallbackHandler rch)
			throws DataAccessException {

		// Binding goes through _PosArgPreparedStatementSetter, so values are set by
		// PosStatementCreatorUtils.
		return query(sql, new _PosArgPreparedStatementSetter(args), rch);
	}

	public int update(String sql, Object[] args) throws DataAccessException {
		// Binding goes through _PosArgPreparedStatementSetter, so values are set by
		// PosStatementCreatorUtils.
		return update(sql, new _PosArgPreparedStatementSetter(args));
	}

	/**
	 * 바인드 변수가 없는 정적 SQL로 조회한다.
	 * @param sql SQL 질의
	 * @param rse result set 추출기
	 * @return 질의의 결과
	 */
	public Object query(final String sql, final ResultSetExtractor rse) throws DataAccessException {
		if (sql == null) {
			throw new InvalidDataAccessApiUsageException("SQL must not be null");
		}
		// Rejects any '?' outside single or double quotes, because a plain Statement cannot bind
		// parameters.
		if (JdbcUtils.countParameterPlaceholders(sql, '?', "'\"") > 0) {
			throw new InvalidDataAccessApiUsageException("Cannot execute [" + sql
					+ "] as a static query: it contains bind variables");
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Executing SQL query [\n" + sql + "\n]");
		}

		class QueryStatementCallback implements StatementCallback, SqlProvider {
			public Object doInStatement(Statement stmt) throws SQLException {
				ResultSet rs = null;
				try {
					rs = stmt.executeQuery(sql);
					ResultSet rsToUse = rs;
					// The extractor sees the driver's own ResultSet when a native extractor is
					// set. The wrapper is still the one closed.
					if (getNativeJdbcExtractor() != null) {
						rsToUse = getNativeJdbcExtractor().getNativeResultSet(rs);
					}
					return rse.extractData(rsToUse);
				} finally {
					// Closed even when extraction throws. The Statement and connection are left to
					// execute.
					JdbcUtils.closeResultSet(rs);
				}
			}

			public String getSql() {
				return sql;
			}
		}
		return execute(new QueryStatementCallback());
	}

	/**
	 * 바인드 변수가 없는 정적 SQL로 테이블에 쓰기 작업을 한다.
	 * @param sql SQL 명령
	 * @return 처리된 레코드 수
	 */
	public int update(final String sql) throws DataAccessException {
		if (sql == null) {
			throw new InvalidDataAccessApiUsageException("SQL must not be null");
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Executing SQL update [\n" + sql + "\n]");
		}

		class UpdateStatementCallback implements StatementCallback, SqlProvider {
			public Object doInStatement(Statement stmt) throws SQLException {
				int rows = stmt.executeUpdate(sql);
				if (logger.isDebugEnabled()) {
					logger.debug("SQL update affected " + rows + " rows");
				}
				return new Integer(rows);
			}

			public String getSql() {
				return sql;
			}
		}
		return ((Integer) execute(new UpdateStatementCallback())).intValue();
	}

	/**
	 * 테이블에 쓰기 작업을 한다.
	 * @param psc {@link PreparedStatementCreator} 객체로 적절한 {@link PreparedStatement}
	 * 객체를 만들 수 있을 때.
	 * @param pss {@link PreparedStatementSetter}객체로 바인드 파라미터를 설정할 수 있을 때.
	 * ({@link PreparedStatementCreator}의 복잡성을 회피할 수 있을때)
	 */
	protected int update(PreparedStatementCreator psc, final PreparedStatementSetter pss) throws DataAccessException {
		if (logger.isDebugEnabled()) {
			String sql = getSqlFromProvider(psc);
			logger.debug("Executing SQL update" + (sql != null ? " [\n" + sql + "\n]" : ""));
		}
		return ((Integer) execute(psc, new PreparedStatementCallback() {
			// implements PreparedStatementCallback
			final PreparedStatementSetter setter = pss;

			public Object doInPreparedStatement(PreparedStatement ps) throws SQLException {
				try {
					if (setter != null) {
						setter.setValues(ps);
					}
					int rows = ps.executeUpdate();
					if (logger.isDebugEnabled()) {
						logger.debug("SQL update affected " + rows + " rows");
					}
					return new Integer(rows);
				} finally {
					// Runs after success or failure, so parameter resources are always released.
					if (setter instanceof ParameterDisposer) {
						((ParameterDisposer) setter).cleanupParameters();
					}
				}
			}
		})).intValue();
	}

	/**
	 * If the provided argument is a SqlProvider, return the SQL string.
	 */
	private static String getSqlFromProvider(Object possibleProvider) {
		if (possibleProvider instanceof SqlProvider) {
			return ((SqlProvider) possibleProvider).getSql();
		} else {
			return null;
		}
	}

	public RowMapper getColumnMapRowMapper() {
		return columnMapRowMapper;
	}

	/**
	 * 질의 결과를 cursor형태로 가져온다.
	 * @param sql SQL 질의
	 * @param args PreparedStatement 바인드변수
	 * @return 질의의 결과
	 */
	public PosRowSet queryForHugeData(String sql, Object[] args) {
		// The row set gets a ResultSet that is still open, together with this template.
		return new PosCursorBasedRowSet(this, executePreparedQuery(sql, args));
	}

	/**
	 * 질의를 수행하게 한다.
	 * @param sql SQL 질의
	 * @param args PreparedStatement 바인드변수
	 * 
	 * @return 질의의 결과. {@link java.sql.ResultSet}
	 */
	protected ResultSet executePreparedQuery(String sql, Object[] args) {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// Taken through DataSourceUtils, so a connection bound to the current transaction is
			// reused.
			con = DataSourceUtils.getConnection(getDataSource());

			if (logger.isDebugEnabled()) {
				logger.debug("Executing SQL query" + (sql != null ? " [" + sql + "]" : ""));
			}
			ps = con.prepareStatement(sql);
			ps.setFetchSize(getGlueFetchSize());
			if (args != null && args.length > 0) {
				PreparedStatementSetter pss = new _PosArgPreparedStatementSetter(args);
				pss.setValues(ps);
			}
			// On success the statement and connection stay open, because the returned ResultSet
			// still needs them.
			rs = ps.executeQuery();
		} catch (SQLException ex) {
			// On failure everything opened so far is released before translating, since the caller
			// never receives anything to close.
			rs = null;
			JdbcUtils.closeStatement(ps);
			ps = null;

			DataSourceUtils.releaseConnection(con, getDataSource());
			con = null;

			throw getExceptionTranslator().translate("PreparedStatementCallback", sql, ex);

		}
		return rs;
	}

	/**
	 * 조회를 할 경우 fetch size를 가져온다.
	 * @return 조회할 때 fetch size로 설정된 숫자 만약 설정되지 않았으면 기본값 설정.
	 */
	public int getGlueFetchSize() {
		Integer size = (Integer) this.fetchSizeHolder.get();
		if (size != null) {
			return size.intValue();
		} else {
			return defaultFetchSize;
		}
	}

	/**
	 * 조회를 할 경우 fetch size를 설정한다.
	 * @param size fetch size
	 */
	public void setGlueFetchSize(int size) {
		this.fetchSizeHolder.set(new Integer(size));
	}

	/**
	 * 조회를 할 경우 fetch size를 초기화한다.
	 */
	public void clearGlueFetchSize() {
		// Setting null makes getGlueFetchSize return the default again.
		this.fetchSizeHolder.set(null);
	}

	/**
	 * Gives code in this package that holds only a template reference access to its logger.
	 */
	static Log getLogger(PosJdbcTemplate template) {
		return template.logger;
	}

	private static class _PosArgPreparedStatementSetter implements
			PreparedStatementSetter, ParameterDisposer {
		private final Object[] args;

		public _PosArgPreparedStatementSetter(Object[] args) {
			this.args = args;
		}

		// implements PreparedStatementSetter
		public void setValues(PreparedStatement ps) throws SQLException {
			// A null args array binds nothing.
			if (this.args != null) {
				for (int i = 0; i < this.args.length; i++) {
					Object arg = this.args[i];
					// Positions are 1-based, so args[0] binds to the first '?'. No SQL type is
					// given, leaving PosStatementCreatorUtils to choose from the value.
					PosStatementCreatorUtils.setParameterValue(ps, i + 1,
							SqlTypeValue.TYPE_UNKNOWN, null, arg);
				}
			}
		}

		// implements ParameterDisposer
		public void cleanupParameters() {
			StatementCreatorUtils.cleanupParameters(this.args);
		}
	}

}
