package com.zentalin.glue.dao.vo;

import java.io.Serializable;

/**
 * Name, SQL type and display size of one result column (cached with the query's row sets).
 */
public class PosColumnDef implements Serializable {

    private final String name;
    private final int sqlType;
    private final int displaySize;

    public PosColumnDef(String name, int sqlType, int displaySize) {
        this.name = name;
        this.sqlType = sqlType;
        this.displaySize = displaySize;
    }

    public String getName() {
        return name;
    }

    public int getSqlType() {
        return sqlType;
    }

    public int getDisplaySize() {
        return displaySize;
    }
}
