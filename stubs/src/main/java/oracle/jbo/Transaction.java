/*
 * Stand-in for the transaction of Oracle's BC4J runtime: the module's JDBC transaction.
 */
package oracle.jbo;

public interface Transaction {

    /** Posts the pending row changes, then commits the connection. */
    void commit();

    /** Drops the pending row changes and rolls the connection back. */
    void rollback();

    /** Writes the pending inserts, updates and deletes to the database without committing. */
    void postChanges();

    /** Runs one SQL statement in the transaction and returns the number of rows it touched. */
    int executeCommand(String sql);
}
