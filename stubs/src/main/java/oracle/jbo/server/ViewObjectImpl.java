/*
 * Stand-in for the view object of Oracle's BC4J runtime, over JDBC: its query runs as
 * SELECT * FROM (query) QRSLT [WHERE where] [ORDER BY orderBy] with the where-clause parameters
 * bound in order; the rows are held in memory. A change of where clause, parameters or order
 * makes the next read query again. Rows made by createRow, changed or removed are written to the
 * view object's table, by its key columns, when the transaction posts.
 */
package oracle.jbo.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.jbo.AttributeDef;
import oracle.jbo.JboException;
import oracle.jbo.Row;
import oracle.jbo.StructureDef;
import oracle.jbo.ViewObject;

public class ViewObjectImpl implements ViewObject, StructureDef {

    private final String name;
    private final String query;
    private final String table;
    private final String[] keyColumns;
    private final ApplicationModuleImpl module;

    private String whereClause;
    private Object[] whereClauseParams;
    private String orderByClause;
    private byte accessMode;
    private short fetchSize;
    private int rangeSize = -1;
    private int rangeStart;

    private AttributeDef[] attributeDefs;
    private int[] sqlTypes;
    private List rows;
    private int current = -1;

    ViewObjectImpl(String name, String query, String table, String keys, ApplicationModuleImpl module) {
        this.name = name;
        this.query = query;
        this.table = table;
        this.keyColumns = keys == null ? new String[0] : keys.trim().split("\\s*,\\s*");
        this.module = module;
    }

    public String getName() {
        return name;
    }

    /**
     * Unlike Oracle's runtime, where a new where clause takes effect only at the next
     * executeQuery, this stub drops the held rows so that the next read queries again on its own.
     * The same holds for the where-clause parameters and the order-by clause.
     */
    public void setWhereClause(String whereClause) {
        this.whereClause = whereClause;
        clearRows();
    }

    public String getWhereClause() {
        return whereClause;
    }

    public void setWhereClauseParams(Object[] params) {
        this.whereClauseParams = params;
        clearRows();
    }

    public void setOrderByClause(String orderByClause) {
        this.orderByClause = orderByClause;
        clearRows();
    }

    /**
     * The mode is kept but never read in this stub, so forward-only or range-paging modes change
     * nothing, unlike Oracle's runtime.
     */
    public void setAccessMode(byte mode) {
        this.accessMode = mode;
    }

    public void setFetchSize(short fetchSize) {
        this.fetchSize = fetchSize;
    }

    public void setRangeSize(int size) {
        this.rangeSize = size;
        this.rangeStart = 0;
    }

    public int scrollToRangePage(int page) {
        rows();
        rangeStart = rangeSize > 0 ? (page - 1) * rangeSize : 0;
        if (rangeStart < 0) {
            rangeStart = 0;
        }
        return page;
    }

    public void executeQuery() {
        StringBuffer sql = new StringBuffer("SELECT * FROM (").append(query).append(") QRSLT");
        if (whereClause != null && whereClause.trim().length() > 0) {
            sql.append(" WHERE ").append(whereClause);
        }
        if (orderByClause != null && orderByClause.trim().length() > 0) {
            sql.append(" ORDER BY ").append(orderByClause);
        }
        try {
            PreparedStatement statement = module.getConnection().prepareStatement(sql.toString());
            try {
                if (fetchSize > 0) {
                    statement.setFetchSize(fetchSize);
                }
                for (int i = 0; whereClauseParams != null && i < whereClauseParams.length; i++) {
                    statement.setObject(i + 1, whereClauseParams[i]);
                }
                ResultSet rs = statement.executeQuery();
                describe(rs.getMetaData());
                List read = new ArrayList();
                while (rs.next()) {
                    Object[] values = new Object[attributeDefs.length];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = rs.getObject(i + 1);
                    }
                    read.add(new ViewRowImpl(this, values, false));
                }
                rs.close();
                rows = read;
                current = -1;
                rangeStart = 0;
            } finally {
                statement.close();
            }
        } catch (SQLException e) {
            throw new JboException("Cannot execute view object " + name + ": " + e.getMessage(), e);
        }
    }

    /**
     * This stub counts by loading every row into memory, unlike Oracle's runtime, which estimates
     * with a separate count query.
     */
    public long getEstimatedRowCount() {
        return rows().size();
    }

    public boolean hasNext() {
        return current + 1 < rows().size();
    }

    public Row next() {
        if (!hasNext()) {
            return null;
        }
        return (Row) rows.get(++current);
    }

    public boolean hasPrevious() {
        rows();
        return current > 0;
    }

    public Row previous() {
        if (!hasPrevious()) {
            return null;
        }
        return (Row) rows.get(--current);
    }

    public Row[] getAllRowsInRange() {
        List all = rows();
        int end = rangeSize > 0 ? Math.min(rangeStart + rangeSize, all.size()) : all.size();
        int start = Math.min(rangeStart, end);
        return (Row[]) all.subList(start, end).toArray(new Row[end - start]);
    }

    public void reset() {
        current = -1;
    }

    public Row createRow() {
        if (table == null) {
            throw new JboException("View object " + name + " is read-only: it names no table");
        }
        if (attributeDefs == null) {
            String saved = whereClause;
            Object[] savedParams = whereClauseParams;
            whereClause = "1 = 0";
            whereClauseParams = null;
            try {
                executeQuery();
            } finally {
                whereClause = saved;
                whereClauseParams = savedParams;
                rows = null;
            }
        }
        ViewRowImpl row = new ViewRowImpl(this, new Object[attributeDefs.length], true);
        module.getTransactionImpl().addPendingRow(row);
        return row;
    }

    public void remove() {
        module.removeViewObject(name);
    }

    public AttributeDef[] getAttributeDefs() {
        return attributeDefs;
    }

    void clearRows() {
        rows = null;
        current = -1;
    }

    private List rows() {
        if (rows == null) {
            executeQuery();
        }
        return rows;
    }

    private void describe(ResultSetMetaData meta) throws SQLException {
        int n = meta.getColumnCount();
        AttributeDef[] defs = new AttributeDef[n];
        int[] types = new int[n];
        for (int i = 0; i < n; i++) {
            final String label = meta.getColumnLabel(i + 1);
            defs[i] = new AttributeDef() {
                public String getName() {
                    return label;
                }
            };
            types[i] = meta.getColumnType(i + 1);
        }
        attributeDefs = defs;
        sqlTypes = types;
    }

    /** The attribute's index: the exact name first, then ignoring case; -1 if there is none. */
    int indexOf(String attribute) {
        for (int i = 0; i < attributeDefs.length; i++) {
            if (attributeDefs[i].getName().equals(attribute)) {
                return i;
            }
        }
        for (int i = 0; i < attributeDefs.length; i++) {
            if (attributeDefs[i].getName().equalsIgnoreCase(attribute)) {
                return i;
            }
        }
        return -1;
    }

    ApplicationModuleImpl getModule() {
        return module;
    }

    String getTable() {
        return table;
    }

    String[] getKeyColumns() {
        return keyColumns;
    }

    int getSqlType(int index) {
        return sqlTypes[index];
    }

    Connection getConnection() {
        return module.getConnection();
    }
}
