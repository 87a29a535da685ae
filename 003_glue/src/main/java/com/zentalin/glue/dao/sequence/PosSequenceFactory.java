/*
 * Chooses the PosSequence implementation by matching substrings of the lowercased JDBC driver
 * text. Text that matches nothing raises PosException, so the method never returns null.
 */
package com.zentalin.glue.dao.sequence;

import com.zentalin.glue.PosException;

import javax.sql.DataSource;

/**
 * Sequence factory class
 */
public class PosSequenceFactory {

	public static PosSequence createSequence(DataSource dataSource, String jdbcDriver) {

		String driverInfo;
		PosSequence posSequence;

		// 대소문자 구분 문제로 소문자로 바꾼다.
		driverInfo = jdbcDriver.toLowerCase();
		posSequence = null;
		// The checks run in order, so text containing both oracle and db2 gets the Oracle class,
		// and org.postgresql.Driver reaches the PostgreSQL branch through postgre.
		if (driverInfo.indexOf("oracle") >= 0) {

			posSequence = new PosOracleSequence(dataSource);
		}
		else if (driverInfo.indexOf("db2") >= 0 || driverInfo.indexOf("ibm") >= 0 || driverInfo.indexOf("db 2") >= 0) {

			posSequence = new PosDB2Sequence(dataSource);
		}
		else if (driverInfo.indexOf("postgre") >= 0) {

			posSequence = new PosPostgreSQLSequence(dataSource);
		}
		else {

			throw new PosException("Improper jdbc driver information: " + jdbcDriver);
		}

		return posSequence;
	}
}
