/*
 * Stand-in for the view object of Oracle's BC4J runtime: a query with a run-time where clause,
 * where-clause parameters (JDBC '?' markers, bound in order) and order-by clause.
 */
package oracle.jbo;

public interface ViewObject extends RowSet {

    String getName();

    void setWhereClause(String whereClause);

    String getWhereClause();

    void setWhereClauseParams(Object[] params);

    void setOrderByClause(String orderByClause);

    void executeQuery();

    void setAccessMode(byte mode);

    void setRangeSize(int size);

    /** Makes page number page (from 1) of rangeSize rows the current range. */
    int scrollToRangePage(int page);

    /** A new row, inserted into the view object's table when the transaction posts. */
    Row createRow();

    /** Takes the view object out of its application module. */
    void remove();
}
