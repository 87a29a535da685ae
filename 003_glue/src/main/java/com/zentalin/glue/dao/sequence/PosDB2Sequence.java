/*
 * Fetches the next value of a named DB2 sequence through Spring's DB2 incrementer, as a long, an
 * int or a String. Each call builds a fresh incrementer from the current DataSource and the
 * sequence name, so each call issues one database query. A DataSource swapped in by the setter
 * takes effect on the next call.
 */
package com.zentalin.glue.dao.sequence;

import javax.sql.DataSource;

import org.springframework.jdbc.support.incrementer.DB2SequenceMaxValueIncrementer;

/**
 * DB2 sequence class
 */
public class PosDB2Sequence implements PosSequence {

    private DataSource dataSource;

    public PosDB2Sequence(DataSource dataSource) {
        this.dataSource = dataSource;
    }


    public long getNextLongValue(String sequenceName) {

        DB2SequenceMaxValueIncrementer seq;
        seq = new DB2SequenceMaxValueIncrementer(dataSource, sequenceName);

        return seq.nextLongValue();
    }

    public int getNextIntValue(String sequenceName) {

        DB2SequenceMaxValueIncrementer seq;
        seq = new DB2SequenceMaxValueIncrementer(dataSource, sequenceName);

        return seq.nextIntValue();
    }

    public String getNextStringValue(String sequenceName) {

        DB2SequenceMaxValueIncrementer seq;
        seq = new DB2SequenceMaxValueIncrementer(dataSource, sequenceName);

        return seq.nextStringValue();
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }
}
