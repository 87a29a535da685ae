/*
 * Stand-in for the SAP portal sign-in service (a sign-in service is not rebuilt here).
 * It finds no user, so the MES filter falls through to its other single sign-on sources.
 */
package com.sap.portal.ticket;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public class SAPSingleSignOn {

    public SAPSingleSignOn(ServletContext servletContext, String signerDir, String signerPassword) {
    }

    /** No portal ticket can be verified here: always null. */
    public String getSapEpUserId(HttpServletRequest request) {
        return null;
    }
}
