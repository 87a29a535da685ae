/*
 * Drives the login action over HTTP with MesClient against users created by SecurityTestUsers. It
 * covers a good login, the counting and locking of failed passwords, and the redirect when no user
 * number is sent.
 */
package com.bravatro.glue.web.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bravatro.glue.security.ext.sso.SapSSO;
import com.zentalin.glue.web.security.MesClient;
import com.zentalin.glue.web.security.SecurityTestUsers;

import java.math.BigDecimal;

import org.junit.Test;

/** The login action clearSessionAction at /M9041/loginGalaxy.do with mes-login-service (CheckAuth and the rest). */
public class ClearSessionActionTest {

    /**
     * Posts the login form through a new MesClient on every call.
     */
    static MesClient login(String userNo, String password) throws Exception {
        return new MesClient().post("/M9041/loginGalaxy.do", "ServiceName", "mes-login-service",
                "USER_NO", userNo, "USER_PW", password);
    }

    @Test
    public void loginPutsTheUserInTheSessionAndSetsTheCookie() throws Exception {
        SecurityTestUsers.create(5001, "T5_LOGIN", "secret1", 2, null, null, null);
        // The user was created as "T5_LOGIN" with "secret1", so the test expects the login to
        // succeed although the case of both the user number and the password differs.
        MesClient browser = login("t5_login", "Secret1");
        assertEquals(browser.body, 302, browser.status);
        assertTrue(browser.location, browser.location.contains("/mes/main.do")
                && browser.location.endsWith("?pageID=MES_MAIN&ServiceName=mes-main-service"));
        // The cookie must hold SapSSO.encrypt of the upper-case user number and must be HttpOnly.
        assertEquals(SapSSO.encrypt("T5_LOGIN"), browser.cookies.get("_mesid"));
        assertTrue(browser.setCookie("_mesid"), browser.setCookie("_mesid").contains("HttpOnly"));
        assertEquals(0, ((BigDecimal) SecurityTestUsers.column("T5_LOGIN", "password_fail_cnt")).intValue());
        // the next request is let in by the session the action filled (no new login through the cookie)
        browser.get("/mes/main.do?pageID=MES_MAIN&ServiceName=mes-main-service");
        assertTrue(browser.body, browser.body.contains("User: T5_LOGIN"));
        // No login log row is expected for the user after these requests.
        assertEquals(0, SecurityTestUsers.loginLogCount("T5_LOGIN"));
    }

    @Test
    public void failuresAreCountedAndTheFifthLocksTheUser() throws Exception {
        SecurityTestUsers.create(5002, "T5_LOCK", "secret2", 0, null, null, null);
        MesClient browser = login("T5_LOCK", "wrong");
        assertEquals(200, browser.status);
        assertTrue(browser.body, browser.body.contains("비밀번호가 일치하지 않습니다. (오류 횟수: 1/5)"));
        assertNull(browser.cookies.get("_mesid"));
        assertEquals(1, ((BigDecimal) SecurityTestUsers.column("T5_LOCK", "password_fail_cnt")).intValue());
        // Setting the count to 4 makes the next wrong password the fifth failure.
        SecurityTestUsers.setFailCount("T5_LOCK", 4);
        login("T5_LOCK", "wrong");
        assertEquals(5, ((BigDecimal) SecurityTestUsers.column("T5_LOCK", "password_fail_cnt")).intValue());
        // Once the count reaches 5, even the right password is refused and no cookie is set.
        browser = login("T5_LOCK", "secret2");
        assertTrue(browser.body, browser.body.contains("비밀번호 오류 횟수 초과입니다. (오류 횟수: 5/5)"));
        assertNull(browser.cookies.get("_mesid"));
    }

    @Test
    public void withoutUserNoTheRequestGoesToTheLoginHost() throws Exception {
        // Without USER_NO the action answers with a redirect to the login page on a separate login
        // host.
        MesClient browser = new MesClient().get("/M9041/loginGalaxy.do");
        assertEquals(302, browser.status);
        assertEquals("http://m90.localhost:8080/mes/login.jsp", browser.location);
    }
}
