/*
 * Performs no loading; load always returns true.
 */
package com.zentalin.glue.web.security;

public class PosXmlLoader {
	
	public boolean load() {
		return true;
	}
}
