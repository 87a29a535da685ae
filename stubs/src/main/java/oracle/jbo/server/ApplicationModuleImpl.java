/*
 * Stand-in for the application module of Oracle's BC4J runtime: the view objects named in its
 * definition file (see oracle.jbo.client.Configuration) plus those made at run time, over one
 * JDBC transaction.
 */
package oracle.jbo.server;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import oracle.jbo.ApplicationModule;
import oracle.jbo.JboException;
import oracle.jbo.Transaction;
import oracle.jbo.ViewObject;

/**
 * Keeps view objects by name, making one on the first findViewObject from the definition's
 * vo.<name> entries; createViewObjectFromQueryStmt throws for a name already mapped or defined.
 * Both transaction getters return one DBTransactionImpl over the single connection, which release
 * rolls back and closes only while it is still open.
 */
public class ApplicationModuleImpl implements ApplicationModule {

    private final String definitionName;
    private final Properties definition;
    private final Connection connection;
    private final DBTransactionImpl transaction;
    private final Map viewObjects = new HashMap();

    public ApplicationModuleImpl(String definitionName, Properties definition, Connection connection) {
        this.definitionName = definitionName;
        this.definition = definition;
        this.connection = connection;
        this.transaction = new DBTransactionImpl(this, connection);
    }

    public ViewObject findViewObject(String name) {
        ViewObjectImpl vo = (ViewObjectImpl) viewObjects.get(name);
        if (vo == null) {
            String query = definition.getProperty("vo." + name + ".query");
            if (query == null) {
                return null;
            }
            vo = new ViewObjectImpl(name, query, definition.getProperty("vo." + name + ".table"),
                    definition.getProperty("vo." + name + ".key"), this);
            viewObjects.put(name, vo);
        }
        return vo;
    }

    public ViewObject createViewObjectFromQueryStmt(String name, String query) {
        if (viewObjects.containsKey(name) || definition.getProperty("vo." + name + ".query") != null) {
            throw new JboException("View object name already in use: " + name);
        }
        ViewObjectImpl vo = new ViewObjectImpl(name, query, null, null, this);
        viewObjects.put(name, vo);
        return vo;
    }

    void removeViewObject(String name) {
        viewObjects.remove(name);
    }

    public Transaction getTransaction() {
        return transaction;
    }

    public DBTransaction getDBTransaction() {
        return transaction;
    }

    Connection getConnection() {
        return connection;
    }

    DBTransactionImpl getTransactionImpl() {
        return transaction;
    }

    /** After a rollback every view object queries again on its next use. */
    void clearViewObjects() {
        for (Iterator it = viewObjects.values().iterator(); it.hasNext();) {
            ((ViewObjectImpl) it.next()).clearRows();
        }
    }

    /** Rolls back what was not committed and closes the connection. */
    public void release() {
        try {
            if (!connection.isClosed()) {
                connection.rollback();
                connection.close();
            }
        } catch (SQLException e) {
            throw new JboException("Cannot release " + definitionName + ": " + e.getMessage(), e);
        }
    }

    public String toString() {
        return definitionName + "@" + Integer.toHexString(hashCode());
    }
}
