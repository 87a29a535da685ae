/*
 * Cursor-style row list offering a count, forward and backward stepping, a bulk array of rows, a
 * reset to the start, and column definitions.
 */
package com.zentalin.glue.dao.vo;

/**
 * List of row object
 *
 */
public interface PosRowSet {

    public int count();

    public boolean hasNext();

    public PosRow next();

    public boolean hasPrevious();

    public PosRow previous();

    public PosRow[] getAllRow();

    public void reset();

    public void setQueryKey(String queryKey);

    public PosColumnDef[] getColumnDefs();

    public void setColumnDefs(PosColumnDef[] columndefs);
}
