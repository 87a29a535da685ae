/*
 * Stand-in for the database transaction of Oracle's BC4J runtime: the module's JDBC connection
 * (auto-commit off) and the rows changed since the last post.
 */
package oracle.jbo.server;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.jbo.JboException;

/**
 * Queues each changed row once and posts the queue in order on postChanges, dropping each row
 * after it posts; commit posts, then commits, and rollback empties the queue, rolls back and
 * clears every view object's rows.
 */
public class DBTransactionImpl implements DBTransaction {

    private final ApplicationModuleImpl module;
    private final Connection connection;
    private final List pendingRows = new ArrayList();

    DBTransactionImpl(ApplicationModuleImpl module, Connection connection) {
        this.module = module;
        this.connection = connection;
    }

    public Connection getPersistManagerConnection() {
        return connection;
    }

    void addPendingRow(ViewRowImpl row) {
        if (!pendingRows.contains(row)) {
            pendingRows.add(row);
        }
    }

    public void postChanges() {
        try {
            for (Iterator it = pendingRows.iterator(); it.hasNext();) {
                ((ViewRowImpl) it.next()).post(connection);
                it.remove();
            }
        } catch (SQLException e) {
            throw new JboException("Cannot post changes: " + e.getMessage(), e);
        }
    }

    public void commit() {
        postChanges();
        try {
            connection.commit();
        } catch (SQLException e) {
            throw new JboException("Cannot commit: " + e.getMessage(), e);
        }
    }

    public void rollback() {
        pendingRows.clear();
        try {
            connection.rollback();
        } catch (SQLException e) {
            throw new JboException("Cannot roll back: " + e.getMessage(), e);
        }
        module.clearViewObjects();
    }

    public int executeCommand(String sql) {
        try {
            Statement statement = connection.createStatement();
            try {
                return statement.executeUpdate(sql);
            } finally {
                statement.close();
            }
        } catch (SQLException e) {
            throw new JboException("Cannot execute " + sql + ": " + e.getMessage(), e);
        }
    }
}
