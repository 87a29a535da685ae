/*
 * Reports the column names, JDBC types and display sizes of a query's result by running the query
 * and reading only its ResultSetMetaData. getColumnDefinition checks for a cache manager.
 * searchColumnDefinition looks the statement text up in the "_column-region" cache. On a miss, the
 * DataSource overload prepares and runs the query, binding args through the nested setter, and the
 * ResultSet overload turns the metadata into PosColumnDef entries. Without a cache manager, or
 * when building fails, the shared one-entry defaultDefs array is returned.
 */
package com.zentalin.glue.dao.manager;

import com.zentalin.glue.cache.PosCacheManager;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.dao.PosStatementCreatorUtils;
import com.zentalin.glue.dao.vo.PosColumnDef;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.jdbc.core.ParameterDisposer;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.support.JdbcUtils;

/**
 * Column정보를 Caching한다.
 * ColumnInfo를 반환하기 위해 지정된 쿼리를 실행시키며, 결과는 사용하지 않고 매타정보만 사용한다.
 * 따라서 ResultSet이 아주 큰 쿼리일 경우 성능이슈가 발생할 수 있다.
 */
public class PosColumnManager {

	protected static String REGION_NAME = "_column-region";

	private PosCacheManager cacheManager;

	/**
	 * Placeholder result shared by every caller that gets no real metadata: one column named
	 * "default" with type Types.NULL and size 0.
	 */
	private PosColumnDef[] defaultDefs = new PosColumnDef[1];

	protected PosLog log;

	public PosColumnManager() {
		this.log = PosLogFactory.getLogger(getClass());
		defaultDefs[0] = new PosColumnDef("default", java.sql.Types.NULL, 0);
		try {
			cacheManager = (PosCacheManager) PosContext.getBeanFactory().getBeanObject("cacheManager");
		} catch (Exception e) {
			// A failed lookup leaves cacheManager null, so every later getColumnDefinition call
			// returns defaultDefs without touching the database.
			log.logWarn(new StringBuffer("Plz check a cache manager bean ID in applicationContext.xml: ").append(e.getMessage()).toString(), e);
		}
	}

	public PosColumnDef[] getColumnDefinition(DataSource ds, String queryStatement, Object[] args) {
		if (cacheManager == null) {
			return defaultDefs;
		}

		return searchColumnDefinition(ds, queryStatement, args);
	}

	protected PosColumnDef[] searchColumnDefinition(DataSource ds, String queryStatement, Object[] args) {
		// The cache key is the statement text alone, so the same query with other args reuses the
		// first result; a defaultDefs array returned after a failure is cached too and is not
		// rebuilt later.
		Object obj = cacheManager.getCacheObject(queryStatement, REGION_NAME);
		if (obj == null) {
			obj = createColumnDefinition(ds, queryStatement, args);
			cacheManager.putCacheObject(queryStatement, obj, REGION_NAME);
		}

		return (PosColumnDef[]) obj;
	}

	protected PosColumnDef[] createColumnDefinition(DataSource ds, String queryStatement, Object[] args) {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		_PosArgPreparedStatementSetter pss = null;

		try {
			// DataSourceUtils hands back the connection bound to the current Spring transaction if
			// there is one, and the matching releaseConnection in finally leaves such a connection
			// open.
			con = DataSourceUtils.getConnection(ds);
			ps = con.prepareStatement(queryStatement);

			if ((args != null) && (args.length > 0)) {
				pss = new _PosArgPreparedStatementSetter(args);
				pss.setValues(ps);
			}

			rs = ps.executeQuery();

			return createColumnDefinition(rs);
		} catch (Exception e) {
			log.logWarn(new StringBuffer("Cannot create Column Definition: ").append(e.getMessage()).toString(), e);
			return defaultDefs;
		} finally {
			// Cleanup runs in reverse order of acquisition (parameters, result set, statement,
			// connection) whether the query succeeded or threw; the JdbcUtils close helpers accept
			// null.
			if (pss != null) {
				pss.cleanupParameters();
			}
			JdbcUtils.closeResultSet(rs);
			JdbcUtils.closeStatement(ps);
			DataSourceUtils.releaseConnection(con, ds);
		}
	}

	protected PosColumnDef[] createColumnDefinition(ResultSet rs) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		int columnCount = md.getColumnCount();

		PosColumnDef[] defs = new PosColumnDef[columnCount];

		PosColumnDef def = null;

		// i indexes the array from 0 while j follows JDBC's 1-based column numbering; for a
		// three-column result, defs[0] to defs[2] come from metadata columns 1 to 3.
		for (int i = 0, j = 1; i < columnCount; i++, j++) {
			String columnName = md.getColumnName(j);
			int columnType = md.getColumnType(j);
			int size = md.getColumnDisplaySize(j);

			def = new PosColumnDef(columnName, columnType, size);

			defs[i] = def;
		}

		return defs;
	}

	private static class _PosArgPreparedStatementSetter implements PreparedStatementSetter, ParameterDisposer {

		private final Object[] args;

		public _PosArgPreparedStatementSetter(Object[] args) {
			this.args = args;
		}

		public void setValues(PreparedStatement ps) throws SQLException {
			if (this.args != null)
				for (int i = 0; i < this.args.length; i++) {
					// Parameter indexes are 1-based, so args[0] binds to the first '?' of the
					// statement.
					PosStatementCreatorUtils.setParameterValue(ps, i + 1, Integer.MIN_VALUE, null, args[i]);
				}
		}

		/**
		 * cleanup parameter
		 */
		public void cleanupParameters() {
			PosStatementCreatorUtils.cleanupParameters(this.args);
		}
	}
}
