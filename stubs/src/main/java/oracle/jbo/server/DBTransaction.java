/*
 * Stand-in for the database transaction type of Oracle's BC4J runtime.
 */
package oracle.jbo.server;

import oracle.jbo.Transaction;

public interface DBTransaction extends Transaction {
}
