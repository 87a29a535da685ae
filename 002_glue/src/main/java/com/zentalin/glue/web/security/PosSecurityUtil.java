/*
 * Checks a requested page ID against the current PosMenu entry's page ID, and throws
 * PosPageAccessException when they differ.
 */
package com.zentalin.glue.web.security;

import com.zentalin.glue.web.security.exception.PosPageAccessException;

/**
 * Util
 */
public class PosSecurityUtil {
    /**
     * check PageID 
     * @param pageID : Requested PageID
     * @throws PosPageAccessException
     */
    public static void checkPageID(String pageID) throws PosPageAccessException{
		PosMenuIF menu = PosMenu.getCurPage();
		if (menu != null && pageID != null && menu.getPageID() != null) {
			// Only the stored ID is trimmed, so a padded request ID fails.
			if (!pageID.equals(menu.getPageID().trim())) {
				throw new PosPageAccessException("You can not access this Page [" + pageID + "]! ");
			}
		}
	}
}
