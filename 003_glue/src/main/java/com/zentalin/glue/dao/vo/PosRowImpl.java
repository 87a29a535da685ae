/*
 * Map-backed PosRow. The map passed in or set is used directly, so changes made through the row
 * show up in the caller's map, and the reverse.
 */
package com.zentalin.glue.dao.vo;

import java.util.HashMap;
import java.util.Map;

/**
 * Actually, Row object
 *
 */
public class PosRowImpl implements PosRow {
    private Map attributes;
    private String queryKey;

    /**
     * Constructor
     *
     * @param queryId
     *            it has query key
     */
    public PosRowImpl(String queryId) {
        this.queryKey = queryId;
        // A fresh empty map for each row keeps rows built from a query id independent of each
        // other.
        this.attributes = new HashMap();
    }

    public PosRowImpl(Map props) {
        this.queryKey = queryKey;
        this.attributes = props;
    }

    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    public void setAttribute(String key, Object value) {
        attributes.put(key, value);
    }

    public String getQueryKey() {
        return this.queryKey;
    }

    public Map getAttributes() {

        return this.attributes;
    }

    public void setAttributes(Map attributes) {
        this.attributes = attributes;
    }

    /**
     * Package-private so that PosRowSetImpl can stamp a query key on every row it holds.
     */
    void setQueryKey(String key) {

        this.queryKey = key;
    }
}
