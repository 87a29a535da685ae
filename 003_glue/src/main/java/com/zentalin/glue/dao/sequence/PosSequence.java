/*
 * Contract for reading the next value of a named sequence as a long, an int or a String.
 */
package com.zentalin.glue.dao.sequence;

/**
 * sequence interface
 */
public interface PosSequence {

	public long getNextLongValue(String sequenceName);

	public int getNextIntValue(String sequenceName);

	public String getNextStringValue(String sequenceName);
}
