package com.zentalin.glue.dao.manager;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One group of dynamic where clauses of a query: each attribute is a map with the clause text
 * ("#text") and the word joining it to the next kept clause ("conjunction").
 */
public class PosWhereDefinition implements Serializable {

	private ArrayList attributes;

	public PosWhereDefinition(ArrayList attributes) {
		this.attributes = attributes;
	}

	public ArrayList getAttributes() {
		return attributes;
	}
}
