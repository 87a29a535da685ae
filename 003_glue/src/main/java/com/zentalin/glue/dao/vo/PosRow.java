/*
 * Row contract covering single and bulk attribute access plus the query key the row came from.
 */
package com.zentalin.glue.dao.vo;

import java.util.Map;

/**
 * Row interface
 *
 */
public interface PosRow {
    public Object getAttribute(String key);

    public void setAttribute(String key, Object value);

    public String getQueryKey();

    public Map getAttributes();

    public void setAttributes(Map attributes);
}
