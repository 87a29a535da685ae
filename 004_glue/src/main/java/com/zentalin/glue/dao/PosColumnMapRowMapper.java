package com.zentalin.glue.dao;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.ColumnMapRowMapper;
import org.springframework.jdbc.core.RowMapper;

/**
 * 컬럼 이름을 키로 하는 Map 객체로 각 row를 만드는 RowMapper.<br/>
 * Blob, Clob 및 timestamp 유형의 컬럼 값을 보정한다.
 */
public class PosColumnMapRowMapper extends ColumnMapRowMapper implements RowMapper {
	
	/**
	 * Replaces the per-column value of ColumnMapRowMapper. A SQL NULL falls through to the last
	 * branch and stays null.
	 */
	public Object getColumnValue(ResultSet rs, int index) throws SQLException {
		Object returnValue = null;

		Object resultSetValue = rs.getObject(index);
        if (resultSetValue instanceof Blob) { //Blob 유형 지원
        	// Yields a stream rather than bytes, so the caller reads the content.
        	returnValue = ((Blob) resultSetValue).getBinaryStream();
        } else if (resultSetValue instanceof Clob) { //Clob 유형 지원
        	returnValue = rs.getString(index);
        } else if ((resultSetValue != null) &&
                        (resultSetValue.getClass().getName().startsWith("oracle.sql.TIMESTAMP"))) {
        	returnValue = rs.getTimestamp(index); //java.sql.Timestamp 보정
        } else if ((resultSetValue != null) && (resultSetValue instanceof Date)) {
        	// Re-read as Timestamp so the time part is kept.
        	if ("java.sql.Timestamp".equals(rs.getMetaData().getColumnClassName(index))) {
        		returnValue = rs.getTimestamp(index); //java.sql.Timestamp 보정
        	} else {
        		returnValue = resultSetValue;
        	}
        } else {
        	returnValue = resultSetValue;
        }

        return returnValue;
	}
}
