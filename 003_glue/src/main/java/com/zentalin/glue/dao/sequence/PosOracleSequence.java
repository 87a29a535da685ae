/*
 * Fetches the next value of a named Oracle sequence through Spring's Oracle incrementer. No
 * incrementer is kept between calls: each getter creates one from the DataSource field for the
 * name it is given, so one object serves any number of sequence names.
 */
package com.zentalin.glue.dao.sequence;

import javax.sql.DataSource;

import org.springframework.jdbc.support.incrementer.OracleSequenceMaxValueIncrementer;

/**
 * Oracle sequence class
 */
public class PosOracleSequence implements PosSequence {

    private DataSource dataSource;

    public PosOracleSequence(DataSource dataSource) {
        this.dataSource = dataSource;
    }


    public long getNextLongValue(String sequenceName) {

        OracleSequenceMaxValueIncrementer seq;
        seq = new OracleSequenceMaxValueIncrementer(dataSource, sequenceName);

        return seq.nextLongValue();
    }

    public int getNextIntValue(String sequenceName) {

        OracleSequenceMaxValueIncrementer seq;
        seq = new OracleSequenceMaxValueIncrementer(dataSource, sequenceName);

        // The int comes from the same sequence value as the long form, narrowed to int.
        return seq.nextIntValue();
    }

    public String getNextStringValue(String sequenceName) {

        OracleSequenceMaxValueIncrementer seq;
        seq = new OracleSequenceMaxValueIncrementer(dataSource, sequenceName);

        return seq.nextStringValue();
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }
}
