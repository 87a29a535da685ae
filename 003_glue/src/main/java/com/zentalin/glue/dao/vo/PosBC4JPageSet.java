package com.zentalin.glue.dao.vo;

import com.zentalin.glue.dao.bc4j.PosBC4JException;

import java.util.ArrayList;

import oracle.jbo.Row;

/**
 * Page set class for supporting ADF BC
 * Uses PosRowSetImpl which paging is not performed
 */
public class PosBC4JPageSet
		extends PosRowSetImpl
		implements PosRowSet, PosPageSet {

	/**
	 * Copies the rows into a list, each wrapped as a PosBC4JRow; the iterator starts before the first row.
	 */
	public PosBC4JPageSet(Row[] rows) {

		if (rows == null) {
			throw new PosBC4JException("Row is null");
		}
		
		// Paging fields such as totalRowCount keep the values set by the superclass constructor,
		// which is 0.
		size = rows.length;
		rowSet = new ArrayList(size);
		
		for (int i = 0; i < size; i++) {
			
			rowSet.add(new PosBC4JRow(rows[i]));
		}
		iterator = rowSet.listIterator();		
	}
}
