package com.zentalin.glue.dao.vo;

import com.zentalin.glue.dao.PosJdbcTemplate;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.support.JdbcUtils;

/**
 * Row set over an open cursor: each row is read from the ResultSet when it is asked for, so a
 * huge result never sits in memory. The cursor, its statement and connection stay open until
 * close() (PosContext.clearCursorBasedRowset at the end of the request).
 */
public class PosCursorBasedRowSet implements PosRowSet {

	private PosJdbcTemplate jdbcTemplate;

	private ResultSet resultSet;

	/** Row read ahead by hasNext and not yet handed out by next. */
	private PosRow nextRow;

	private int rowCount;

	private String queryKey;

	private String sql;

	private Object[] params;

	private PosColumnDef[] columndefs = new PosColumnDef[0];

	public PosCursorBasedRowSet(PosJdbcTemplate jdbcTemplate, ResultSet resultSet) {
		this.jdbcTemplate = jdbcTemplate;
		this.resultSet = resultSet;
	}

	/** Rows read from the cursor so far. */
	public int count() {
		return rowCount;
	}

	public boolean hasNext() {
		if (nextRow == null && resultSet != null) {
			try {
				if (resultSet.next()) {
					PosRowImpl row = new PosRowImpl((Map) jdbcTemplate.getColumnMapRowMapper().mapRow(resultSet, rowCount));
					row.setQueryKey(queryKey);
					nextRow = row;
				}
			} catch (SQLException e) {
				throw jdbcTemplate.getExceptionTranslator().translate("PosCursorBasedRowSet", sql, e);
			}
		}
		return nextRow != null;
	}

	public PosRow next() {
		if (!hasNext()) {
			throw new java.util.NoSuchElementException();
		}
		PosRow row = nextRow;
		nextRow = null;
		rowCount++;
		return row;
	}

	/** A cursor goes forward only. */
	public boolean hasPrevious() {
		return false;
	}

	public PosRow previous() {
		throw new UnsupportedOperationException("a cursor based row set goes forward only");
	}

	/** The rows not read yet. */
	public PosRow[] getAllRow() {
		List rows = new ArrayList();
		while (hasNext()) {
			rows.add(next());
		}
		return (PosRow[]) rows.toArray(new PosRow[rows.size()]);
	}

	/** Closes the cursor and runs the query again from its first row. */
	public void reset() {
		close();
		PosCursorBasedRowSet again = (PosCursorBasedRowSet) jdbcTemplate.queryForHugeData(sql, params);
		this.resultSet = again.resultSet;
		this.rowCount = 0;
	}

	public void setQueryKey(String queryKey) {
		this.queryKey = queryKey;
	}

	public PosColumnDef[] getColumnDefs() {
		return columndefs;
	}

	public void setColumnDefs(PosColumnDef[] columndefs) {
		this.columndefs = columndefs;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public void setParams(Object[] params) {
		this.params = params;
	}

	/** Closes the cursor and its statement and gives the connection back. */
	public void close() {
		if (resultSet == null) {
			return;
		}
		Statement statement = null;
		Connection connection = null;
		try {
			statement = resultSet.getStatement();
			connection = statement.getConnection();
		} catch (SQLException ignored) {
		}
		JdbcUtils.closeResultSet(resultSet);
		JdbcUtils.closeStatement(statement);
		DataSourceUtils.releaseConnection(connection, jdbcTemplate.getDataSource());
		resultSet = null;
		nextRow = null;
	}
}
