/*
 * Adapts an ADF BC RowSet to PosRowSet. Cursor moves, the count and reset are delegated to the
 * wrapped set, and each row handed out is wrapped in a PosBC4JRow.
 */
package com.zentalin.glue.dao.vo;

import oracle.jbo.Row;
import oracle.jbo.RowSet;

/**
 * Wraps the ADF BC row set
 */
public class PosBC4JRowSet implements PosRowSet {

	private RowSet rowSet;

	/**
	 * Constructor
	 * @param rowSet the wrapped row set
	 */
	public PosBC4JRowSet(RowSet rowSet) {

		this.rowSet = rowSet;
	}

	/**
	 * {@inheritDoc}
	 */
	public int count() {

		// The estimate is a long narrowed to int.
		return (int) this.rowSet.getEstimatedRowCount();
	}


	/**
	 * {@inheritDoc}
	 */
	public boolean hasNext() {

		return this.rowSet.hasNext();
	}


	/**
	 * {@inheritDoc}
	 */
	public PosRow next() {

		// A new wrapper is made on every call, so fetching the same row twice yields two distinct
		// PosBC4JRow objects over one Row.
		return new PosBC4JRow(this.rowSet.next());
	}


	/**
	 * {@inheritDoc}
	 */
	public boolean hasPrevious() {

		return this.rowSet.hasPrevious();
	}


	/**
	 * {@inheritDoc}
	 */
	public PosRow previous() {

		return new PosBC4JRow(this.rowSet.previous());
	}



	/**
	 * {@inheritDoc}
	 */
	public PosRow[] getAllRow() {

		Row[] rows;
		PosBC4JRow[] posRows;
		
		// Only the rows in the row set's current range are returned, which need not be every row.
		rows = this.rowSet.getAllRowsInRange();

		posRows = new PosBC4JRow[rows.length];
		for (int i = 0; i < rows.length; i++) {
			posRows[i] = new PosBC4JRow(rows[i]);
		}
		return posRows;
	}


	/**
	 * {@inheritDoc}
	 */
	public void reset() {
		
		this.rowSet.reset();
	}

	public void setQueryKey(String queryKey) {
		
	}
	
	public PosColumnDef[] getColumnDefs() {
		return null;
	}
	
	public void setColumnDefs(PosColumnDef[] columndefs) {
		
	}
}
