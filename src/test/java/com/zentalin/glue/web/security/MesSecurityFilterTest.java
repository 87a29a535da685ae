/*
 * Drives the guard with MesClient and logs users in three ways: by form parameters, by day-keyed
 * tokens from three sources, and by the _mesid cookie. It then checks the page the guard lets
 * through, or the login or refusal text it shows instead. The test database is loaded once before
 * any test runs. Several tests start from loggedIn, which returns a client already holding the
 * session cookies.
 */
package com.zentalin.glue.web.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bravatro.glue.security.AESCrypto;
import com.bravatro.glue.security.ext.sso.SapSSO;
import com.zentalin.glue.test.GlueTestDatabase;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The MES guard through web.xml (ClearSessionFilter, PosMesSecurityFilter) on a guarded Struts page:
 * form login, SSO tokens, the _mesid cookie, page and event permission.
 */
public class MesSecurityFilterTest {

    /**
     * The guarded page that each login below opens; most tests add parameters to it.
     */
    static final String MAIN = "/mes/main.do?pageID=MES_MAIN&ServiceName=mes-main-service";

    @BeforeClass
    public static void schema() throws Exception {
        GlueTestDatabase.load();
    }

    /** A token as the SSO senders make it: AES with the day's key and the secret of the source. */
    static String token(String userNo, String secretProperty, Date day) throws Exception {
        // The key is the day as yyyyMMdd followed by the secret from the named system property, so
        // a token only works on its own day and for its own source. It is URL-encoded because it
        // goes into a query string.
        String key = new SimpleDateFormat("yyyyMMdd", Locale.KOREA).format(day) + System.getProperty(secretProperty);
        return URLEncoder.encode(AESCrypto.encrypt(userNo, key), "UTF-8");
    }

    static MesClient loggedIn() throws Exception {
        // Credentials in the query string of a guarded page log in on the first request.
        MesClient browser = new MesClient().get(MAIN + "&USER_NO=MES001&USER_PW=mes001pw");
        assertEquals(browser.body, 200, browser.status);
        assertTrue(browser.body, browser.body.contains("User: MES001"));
        return browser;
    }

    @Test
    public void formLoginSetsTheCookieLogsTheLoginAndOpensThePage() throws Exception {
        long logged = SecurityTestUsers.loginLogCount("MES001");
        MesClient browser = loggedIn();
        // The cookie equals the user number run through the same encrypt call, so it names MES001.
        assertEquals(SapSSO.encrypt("MES001"), browser.cookies.get("_mesid"));
        // The cookie is set for the localhost domain and marked HttpOnly.
        assertTrue(browser.setCookie("_mesid"), browser.setCookie("_mesid").contains("Domain=localhost"));
        assertTrue(browser.setCookie("_mesid"), browser.setCookie("_mesid").contains("HttpOnly"));
        assertTrue(browser.body, browser.body.contains("Page check: ok"));
        // The menu prints as an indented tree, with each page ID in brackets after its name.
        assertTrue(browser.body, browser.body.contains("  Production\n    Work orders [M0002]\n  MES main [MES_MAIN]"));
        assertEquals(logged + 1, SecurityTestUsers.loginLogCount("MES001"));
        // the same session goes on without login
        browser.get("/mes/main.do?pageID=M0002&ServiceName=mes-main-service");
        assertTrue(browser.body, browser.body.contains("User: MES001"));
        assertEquals(logged + 1, SecurityTestUsers.loginLogCount("MES001"));
    }

    @Test
    public void loginStartsANewSession() throws Exception {
        // A first visit without credentials already opens a session, so its id can be compared
        // after the login.
        MesClient browser = new MesClient().get(MAIN);
        String before = browser.cookies.get("JSESSIONID");
        assertNotNull(before);
        browser.get(MAIN + "&USER_NO=MES001&USER_PW=mes001pw");
        assertTrue(browser.body, browser.body.contains("User: MES001"));
        // A changed JSESSIONID shows that the login replaced the session it found.
        assertFalse(before.equals(browser.cookies.get("JSESSIONID")));
    }

    @Test
    public void wrongPasswordGoesToTheLoginPage() throws Exception {
        MesClient browser = new MesClient().get(MAIN + "&USER_NO=MES001&USER_PW=wrong");
        assertTrue(browser.body, browser.body.contains("MES Login") && browser.body.contains("Login에 실패했습니다."));
        // A failed login sets no _mesid cookie.
        assertFalse(browser.cookies.containsKey("_mesid"));
    }

    @Test
    public void eachSsoTokenOfTheDayLogsIn() throws Exception {
        // Each pair is a source's request parameter and the system property that holds its secret.
        String[][] sources = {{"MYSAPSSO2", "KEYSTORE_CAVIS"}, {"EBIZSSO1", "KEYSTORE_EBIZ"}, {"MYSYSSSO3", "KEYSTORE_MYSYS"}};
        for (String[] source : sources) {
            MesClient browser = new MesClient().get(MAIN + "&" + source[0] + "=" + token("MES001", source[1], new Date()));
            assertTrue(source[0] + browser.body, browser.body.contains("User: MES001"));
            assertEquals(SapSSO.encrypt("MES001"), browser.cookies.get("_mesid"));
        }
    }

    @Test
    public void tokenOfAnotherDayOrSecretIsRefused() throws Exception {
        // Yesterday's day key and another source's secret each make the login fail.
        Date yesterday = new Date(System.currentTimeMillis() - 24L * 3600 * 1000);
        MesClient browser = new MesClient().get(MAIN + "&MYSYSSSO3=" + token("MES001", "KEYSTORE_MYSYS", yesterday));
        assertTrue(browser.body, browser.body.contains("Login에 실패했습니다."));
        browser = new MesClient().get(MAIN + "&EBIZSSO1=" + token("MES001", "KEYSTORE_MYSYS", new Date()));
        assertTrue(browser.body, browser.body.contains("Login에 실패했습니다."));
    }

    @Test
    public void mesCookieAloneLogsIn() throws Exception {
        MesClient browser = new MesClient();
        // A cookie planted by hand, with no session yet, is enough to log MES002 in.
        browser.cookies.put("_mesid", SapSSO.encrypt("MES002"));
        browser.get(MAIN);
        assertTrue(browser.body, browser.body.contains("User: MES002"));
    }

    @Test
    public void sessionOfAnotherUserThanTheCookieIsDropped() throws Exception {
        MesClient browser = loggedIn();
        // Swapping the cookie for another user's while keeping the old session makes the guard
        // drop that session and log in as the cookie's user.
        browser.cookies.put("_mesid", SapSSO.encrypt("MES002"));
        browser.get(MAIN);
        assertTrue(browser.body, browser.body.contains("User: MES002"));
    }

    @Test
    public void pageOrServiceOutsideTheMenuIsRefused() throws Exception {
        MesClient browser = loggedIn();
        // An unknown page, a service other than the page's own, a near-miss service name and a
        // missing pageID all get the refusal text.
        browser.get("/mes/main.do?pageID=NO_SUCH_PAGE&ServiceName=mes-main-service");
        assertTrue(browser.body, browser.body.contains("권한이 없는 Page에 접근하였습니다."));
        browser.get("/mes/main.do?pageID=MES_MAIN&ServiceName=forward-service");
        assertTrue(browser.body, browser.body.contains("권한이 없는 Page에 접근하였습니다."));
        browser.get("/mes/main.do?pageID=MES_MAIN&ServiceName=mes-main");
        assertTrue(browser.body, browser.body.contains("권한이 없는 Page에 접근하였습니다."));
        browser.get("/mes/main.do?ServiceName=mes-main-service");
        assertTrue(browser.body, browser.body.contains("권한이 없는 Page에 접근하였습니다."));
        // the guard matches page ids in any case, PosSecurityUtil on the page does not
        browser.get("/mes/main.do?pageID=mes_main&ServiceName=mes-main-service");
        assertTrue(browser.body, browser.body.contains("Page check: You can not access this Page [mes_main]!"));
    }

    @Test
    public void eventMustBePermittedByTheCurrentPage() throws Exception {
        MesClient browser = loggedIn();
        // search is an event the main page permits; an empty save parameter is ignored rather than
        // treated as the save event.
        browser.get(MAIN + "&search=1");
        assertTrue(browser.body, browser.body.contains("MES main"));
        browser.get(MAIN + "&search=1&save=");
        assertTrue(browser.body, browser.body.contains("MES main"));
        // save is refused on MES_MAIN but allowed on M0002, so permission depends on the current
        // page.
        browser.get(MAIN + "&save=1");
        assertTrue(browser.body, browser.body.contains("You can not execute this event [save]!"));
        browser.get("/mes/main.do?pageID=M0002&ServiceName=mes-main-service&save=1");
        assertTrue(browser.body, browser.body.contains("MES main"));
    }

    @Test
    public void ssoEntryClearsTheSessionAndTheMesCookie() throws Exception {
        MesClient browser = loggedIn();
        // An empty token on the login page still clears things. The answer deletes _mesid with
        // Max-Age=0, which MesClient drops from its store, and the session goes too, so the next
        // visit shows the login page.
        browser.get("/mes/login.jsp?EBIZSSO1=");
        assertTrue(browser.setCookie("_mesid"), browser.setCookie("_mesid").contains("Max-Age=0"));
        browser.get(MAIN);
        assertTrue(browser.body, browser.body.contains("MES Login"));
    }
}
