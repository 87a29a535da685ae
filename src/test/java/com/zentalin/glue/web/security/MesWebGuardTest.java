/*
 * Drives three requests through the web guard, each with a fresh client, and checks only what a
 * browser would see: status, page text, redirect target and cookies. A request with no signed-in
 * user ends on the login page showing the failure message. The excluded login page is served
 * without that message. Logout redirects to the login page and expires the MES cookies.
 */
package com.zentalin.glue.web.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MES guard in web.xml (ClearSessionFilter, PosMesSecurityFilter) and LogoutStrustsAction, over HTTP. */
public class MesWebGuardTest {

    @Test
    public void requestWithoutUserIsForwardedToTheLoginPage() throws Exception {
        // No cookies and no login parameters are sent, so the guard finds no user for this page
        // request.
        MesClient browser = new MesClient().get("/mes/main.do?pageID=MES_MAIN&ServiceName=mes-main-service");
        assertEquals(200, browser.status);
        assertTrue(browser.body, browser.body.contains("MES Login"));
        assertTrue(browser.body, browser.body.contains("Login에 실패했습니다."));
    }

    @Test
    public void excludedLoginPagePassesUnchecked() throws Exception {
        MesClient browser = new MesClient().get("/mes/login.jsp");
        assertEquals(200, browser.status);
        assertTrue(browser.body, browser.body.contains("MES Login"));
        // Served directly, the form must carry no failure text.
        assertFalse(browser.body, browser.body.contains("Message:"));
    }

    @Test
    public void logoutExpiresTheMesCookiesAndGoesToTheLoginPage() throws Exception {
        MesClient browser = new MesClient();
        browser.cookies.put("_mesid", "0B3C58C066F5EF095CE06C48FD24C1D3");
        browser.cookies.put("_mespw", "x");
        browser.get("/logout.do");
        assertEquals(302, browser.status);
        assertTrue(browser.location, browser.location.endsWith("/mes/login.jsp"));
        String expired = browser.setCookie("_mesid");
        assertNotNull(expired);
        // An expiring cookie only replaces the stored one when its Domain and Path match the
        // original, so all three parts are checked together.
        assertTrue(expired, expired.contains("Max-Age=0") && expired.contains("Domain=localhost") && expired.contains("Path=/"));
        // The second cookie must also be gone from the client's map once the response is handled.
        assertFalse(browser.cookies.containsKey("_mespw"));
    }
}
