/*
 * List-backed row set that also carries paging figures. Navigation goes through one ListIterator
 * over the list, and reset replaces it with a new one at the start. count and getAllRow use the
 * size captured in the constructor, and totalRowCount starts equal to that size until
 * setTotalRowCount overrides it.
 */
package com.zentalin.glue.dao.vo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * List of row object
 *
 */
public class PosRowSetImpl implements PosRowSet, PosPageSet {

    protected List rowSet;

    protected int size;

    protected ListIterator iterator;

    protected int totalRowCount;

    protected int pageSize;

    protected int currentPage;

    protected PosColumnDef[] columndefs = new PosColumnDef[0];

    public PosRowSetImpl() {

        this.rowSet = new ArrayList();
        this.size = this.rowSet.size();
        this.totalRowCount = this.rowSet.size();
        this.iterator = this.rowSet.listIterator();
    }

    public PosRowSetImpl(List rowSet) {
        // The caller's list is used as is. Changing its structure afterwards leaves size stale
        // and, for an ArrayList, makes the live iterator throw ConcurrentModificationException.
        this.rowSet = rowSet;
        this.size = rowSet.size();
        this.totalRowCount = this.rowSet.size();
        this.iterator = rowSet.listIterator();
    }

    public int count() {

        return this.size;
    }

    public boolean hasNext() {

        return this.iterator.hasNext();
    }

    public PosRow next() {

        return (PosRow) this.iterator.next();
    }

    public boolean hasPrevious() {

        return this.iterator.hasPrevious();
    }

    public PosRow previous() {

        // Follows ListIterator rules: after next returns rows 0 and 1, previous returns row 1
        // again.
        return (PosRow) this.iterator.previous();
    }

    public Object get(int index) {

        return this.rowSet.get(index);
    }

    public PosRow[] getAllRow() {

        PosRow[] posRows = new PosRow[this.size];
        // toArray reuses the array when it is large enough and otherwise allocates one, so the
        // result always holds every current row.
        return (PosRow[]) this.rowSet.toArray(posRows);
    }

    public synchronized void reset() {

        this.iterator = this.rowSet.listIterator();
    }

    public void setQueryKey(String queryKey) {
        List unmodifyList = this.rowSet;
        Iterator iter = unmodifyList.iterator();
        while (iter.hasNext()) {
            // Every element must be a PosRowImpl, or the cast throws ClassCastException.
            PosRowImpl row = (PosRowImpl) iter.next();
            row.setQueryKey(queryKey);
        }
    }

    public int getTotalRowCount() {
        return this.totalRowCount;
    }

    public void setTotalRowCount(int totalRowCount) {
        this.totalRowCount = totalRowCount;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getPageSize() {
        return this.pageSize;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public int getCurrentPage() {
        return this.currentPage;
    }

    public PosColumnDef[] getColumnDefs() {
    	return this.columndefs;
    }
    
    public void setColumnDefs(PosColumnDef[] columndefs) {
    	this.columndefs = columndefs;
    }
}
