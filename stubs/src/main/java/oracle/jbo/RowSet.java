/*
 * Stand-in for the row set of Oracle's BC4J runtime: the rows a query gave, with a cursor
 * and a range (page) of rows.
 */
package oracle.jbo;

public interface RowSet {

    long getEstimatedRowCount();

    boolean hasNext();

    Row next();

    boolean hasPrevious();

    Row previous();

    Row[] getAllRowsInRange();

    /** Puts the cursor back before the first row. */
    void reset();
}
