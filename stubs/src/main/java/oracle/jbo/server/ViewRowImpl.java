/*
 * Stand-in for a view row of Oracle's BC4J runtime: attribute values in the view object's
 * attribute order; a new, changed or removed row is written to the view object's table when the
 * transaction posts.
 */
package oracle.jbo.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.jbo.JboException;
import oracle.jbo.Row;
import oracle.jbo.StructureDef;

public class ViewRowImpl implements Row {

    private final ViewObjectImpl viewObject;
    private final Object[] values;
    private final boolean[] changed;
    /** The key values as read, which identify the row in the table for update and delete. */
    private Object[] originalKey;
    private boolean isNew;
    private boolean removed;

    ViewRowImpl(ViewObjectImpl viewObject, Object[] values, boolean isNew) {
        this.viewObject = viewObject;
        this.values = values;
        this.changed = new boolean[values.length];
        this.isNew = isNew;
        if (!isNew) {
            originalKey = keyValues();
        }
    }

    public Object getAttribute(String name) {
        int index = viewObject.indexOf(name);
        // An unknown attribute name gives null in this stub, unlike Oracle's runtime, which
        // throws.
        return index < 0 ? null : values[index];
    }

    public void setAttribute(String name, Object value) {
        int index = viewObject.indexOf(name);
        if (index < 0) {
            throw new JboException("No attribute " + name + " in view object " + viewObject.getName());
        }
        setAttribute(index, value);
    }

    public void setAttribute(int index, Object value) {
        if (index < 0 || index >= values.length) {
            throw new JboException("No attribute at index " + index + " in view object " + viewObject.getName());
        }
        checkWritable();
        values[index] = value;
        changed[index] = true;
        viewObject.getModule().getTransactionImpl().addPendingRow(this);
    }

    public void remove() {
        checkWritable();
        removed = true;
        viewObject.getModule().getTransactionImpl().addPendingRow(this);
    }

    public StructureDef getStructureDef() {
        return viewObject;
    }

    private void checkWritable() {
        if (viewObject.getTable() == null) {
            throw new JboException("View object " + viewObject.getName() + " is read-only: it names no table");
        }
    }

    /** Writes this row's change with the given connection: INSERT, UPDATE or DELETE. */
    void post(Connection connection) throws SQLException {
        if (isNew && removed) {
            return;
        }
        StringBuffer sql = new StringBuffer();
        List params = new ArrayList();
        List types = new ArrayList();
        String table = viewObject.getTable();
        if (isNew) {
            StringBuffer marks = new StringBuffer();
            sql.append("INSERT INTO ").append(table).append(" (");
            for (int i = 0; i < values.length; i++) {
                if (changed[i]) {
                    if (params.size() > 0) {
                        sql.append(", ");
                        marks.append(", ");
                    }
                    sql.append(name(i));
                    marks.append('?');
                    params.add(values[i]);
                    types.add(new Integer(viewObject.getSqlType(i)));
                }
            }
            sql.append(") VALUES (").append(marks).append(')');
        } else if (removed) {
            sql.append("DELETE FROM ").append(table);
            appendKeyWhere(sql, params, types);
        } else {
            sql.append("UPDATE ").append(table).append(" SET ");
            for (int i = 0; i < values.length; i++) {
                if (changed[i]) {
                    if (params.size() > 0) {
                        sql.append(", ");
                    }
                    sql.append(name(i)).append(" = ?");
                    params.add(values[i]);
                    types.add(new Integer(viewObject.getSqlType(i)));
                }
            }
            if (params.isEmpty()) {
                return;
            }
            appendKeyWhere(sql, params, types);
        }
        PreparedStatement statement = connection.prepareStatement(sql.toString());
        try {
            for (int i = 0; i < params.size(); i++) {
                int type = ((Integer) types.get(i)).intValue();
                if (params.get(i) == null) {
                    statement.setNull(i + 1, type);
                } else {
                    statement.setObject(i + 1, params.get(i), type);
                }
            }
            statement.executeUpdate();
        } finally {
            statement.close();
        }
        isNew = false;
        for (int i = 0; i < changed.length; i++) {
            changed[i] = false;
        }
        originalKey = keyValues();
    }

    private void appendKeyWhere(StringBuffer sql, List params, List types) {
        String[] keys = viewObject.getKeyColumns();
        if (keys.length == 0) {
            throw new JboException("View object " + viewObject.getName() + " names no key columns");
        }
        sql.append(" WHERE ");
        for (int k = 0; k < keys.length; k++) {
            int index = viewObject.indexOf(keys[k]);
            if (index < 0) {
                throw new JboException("No key column " + keys[k] + " in view object " + viewObject.getName());
            }
            if (k > 0) {
                sql.append(" AND ");
            }
            sql.append(keys[k]).append(" = ?");
            params.add(originalKey[k]);
            types.add(new Integer(viewObject.getSqlType(index)));
        }
    }

    private Object[] keyValues() {
        String[] keys = viewObject.getKeyColumns();
        Object[] key = new Object[keys.length];
        for (int k = 0; k < keys.length; k++) {
            int index = viewObject.indexOf(keys[k]);
            key[k] = index < 0 ? null : values[index];
        }
        return key;
    }

    private String name(int index) {
        return viewObject.getAttributeDefs()[index].getName();
    }
}
