/*
 * Runs a query as a cursor-based row set with a caller-chosen fetch size. The size goes into the
 * template's per-thread holder before the query and is cleared in finally, so later queries on
 * this thread use the default again.
 */
package com.zentalin.glue.dao;

import com.zentalin.glue.dao.vo.PosCursorBasedRowSet;
import com.zentalin.glue.dao.vo.PosParameter;
import com.zentalin.glue.dao.vo.PosRowSet;

import org.springframework.dao.DataAccessException;

/**
 * 데이터의 크기가 매우 큰 경우 Fetch Size 지정을 위한 Glue DAO 클래스 
 * 실제 동작 클래스인 PosJdbcDao 를 상속받음.
 * 
 * @see PosJdbcDao
 */
public class PosJdbcDaoForHugeData extends PosJdbcDao {
	protected PosRowSet queryRowSet(String queryName, String aSql, PosParameter queryParam, int fetchSize) {
		PosJdbcTemplate jdbc = (PosJdbcTemplate) getJdbcTemplate();

		if (queryParam == null) {
			queryParam = new PosParameter();
		}

		try {
			// The template reads this per-thread value when it prepares the statement, so it must
			// be set before the query runs.
			jdbc.setGlueFetchSize(fetchSize);
			PosCursorBasedRowSet rs = (PosCursorBasedRowSet) jdbc.queryForHugeData(aSql,
					queryParam.whereClauseParamsToArray());

			setColumnDefinitions(rs, aSql, queryParam);

			rs.setSql(aSql);
			rs.setParams(queryParam.whereClauseParamsToArray());
			return rs;
		} catch (DataAccessException e) {
			PosDaoException e2 = translateException(e);

			// SQL already attached during translation is kept.
			if (e2.getSql() == null) {
				e2.setSql(aSql);
			}

			throw e2;
		} finally {
			jdbc.clearGlueFetchSize();
		}
	}
}
