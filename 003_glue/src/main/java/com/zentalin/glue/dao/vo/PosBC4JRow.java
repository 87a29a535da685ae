/*
 * Adapts an ADF BC Row to PosRow, sending single-attribute reads and writes straight to the
 * wrapped row.
 */
package com.zentalin.glue.dao.vo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import oracle.jbo.AttributeDef;
import oracle.jbo.Row;

/**
 * Wraps the ADF BC row
 */
public class PosBC4JRow implements PosRow {

	private Row row;

	/**
	 * Constructor
	 * @param row the instance of row
	 */
	public PosBC4JRow(Row row) {

		this.row = row;
	}


	/**
	 * {@inheritDoc}
	 */
	public Object getAttribute(String key) {

		return this.row.getAttribute(key);
	}


	/**
	 * {@inheritDoc}
	 */
	public void setAttribute(String key, Object value) {

		this.row.setAttribute(key, value);
	}


	/**
	 * {@inheritDoc}
	 */
	public String getQueryKey() {

		return "";
	}

	/**
	 * {@inheritDoc}
	 */
	public Map getAttributes() {

		// Builds a fresh map from the row's attribute definitions, so the result is a snapshot and
		// putting values into it does not change the row.
		Map attrs = new HashMap();
		AttributeDef[] defs = row.getStructureDef().getAttributeDefs();
		for (int i = 0; i < defs.length; i++) {
			String name = defs[i].getName();
			attrs.put(name, row.getAttribute(name));
		}
		return attrs;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setAttributes(Map attributes) {

		// Writes each map entry to the row in the map's iteration order. Keys must be Strings or
		// the cast fails.
		Iterator iter = attributes.keySet().iterator();
		while (iter.hasNext()){
			String key = (String) iter.next();
			row.setAttribute(key, attributes.get(key));
		}
	}
}
