/*
 * Exercises the security service against the test database, which is loaded once per class. It
 * covers three cases: the MES loader building a user and menu tree with caching switched on and
 * off, the loader failing on an unknown user, and the generic filter run as a container would run
 * it. The filter test reuses one session to show three outcomes: a logged-in user reaching the
 * chain, a page the user cannot open being refused, and a wrong password being forwarded to the
 * login page without reaching the chain.
 */
package com.zentalin.glue.web.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zentalin.glue.test.GlueTestDatabase;
import com.zentalin.glue.web.security.exception.PosPageAccessException;
import com.zentalin.glue.web.security.exception.PosSecurityLoaderException;

import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

/** security-service through the loaders (MES and generic), the JCS cache, and the generic glue guard. */
public class SecurityServiceTest {

    @BeforeClass
    public static void schema() throws Exception {
        // Loading the schema and seed rows first is what gives the loaders user MES001 and its
        // menus to read.
        GlueTestDatabase.load();
    }

    @Test
    public void mesLoaderBuildsUserAndMenuTreeAndCachesWhenAsked() throws Exception {
        PosMesDBSecurityLoader loader = new PosMesDBSecurityLoader();
        // With caching on, the repeated lookup further down must return the identical object.
        loader.setUseCache("true");
        // The user number is asked for in lower case yet comes back as MES001.
        PosUser user = loader.getUser("mes001");
        assertEquals("MES001", user.getUserID());
        PosMenuIF root = (PosMenuIF) user.getMenu().get(0);
        List children = root.getSubMenus();
        assertEquals("Production", ((PosMenuIF) children.get(0)).getName());
        PosMenuIF mainPage = (PosMenuIF) children.get(1);
        assertEquals("MES_MAIN", mainPage.getPageID());
        assertEquals("mes-main-service", mainPage.getService());
        // Rights are held per menu entry: the main page allows SEARCH but not SAVE, while the
        // first entry under Production allows SAVE.
        assertTrue(mainPage.isPermitAction("SEARCH") && !mainPage.isPermitAction("SAVE"));
        PosMenuIF workOrders = (PosMenuIF) ((PosMenuIF) children.get(0)).getSubMenus().get(0);
        assertTrue(workOrders.isPermitAction("SAVE"));
        assertSame(user, loader.getUser("mes001"));
        loader.setUseCache(null);
        // After the cache is switched off with null, each call builds a new user, so the same
        // number yields a different object.
        assertNotSame(user, loader.getUser("mes001"));
    }

    @Test
    public void unknownUserIsALoaderError() throws Exception {
        try {
            // No row exists for this number, so the lookup must throw rather than return null, and
            // the message must name the user.
            new PosMesDBSecurityLoader().getUser("T5_NOBODY");
            fail();
        } catch (PosSecurityLoaderException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("T5_NOBODY"));
        }
    }

    /** The generic guard, built and run as a container would, with the generic loader and PosGetMenuInfo. */
    @Test
    public void genericGuardLogsInAndChecksThePage() throws Exception {
        MockFilterConfig config = new MockFilterConfig(new MockServletContext(), "glueGuard");
        config.addInitParameter("login-page", "/loginForm.jsp");
        config.addInitParameter("login-id-name", "user_id");
        config.addInitParameter("login-pw-name", "password");
        config.addInitParameter("exclude-url-patterns", "/loginForm.jsp");
        PosGlueSecurityFilter guard = new PosGlueSecurityFilter();
        guard.init(config);
        // A one-element array lets the anonymous chain count its calls, because a local captured
        // by an inner class must be final.
        final int[] passed = {0};
        FilterChain chain = new FilterChain() {
            public void doFilter(ServletRequest req, ServletResponse res) {
                passed[0]++;
            }
        };
        // the generic login compares the stored password text as it is
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/glue/page.do");
        request.addParameter("user_id", "MES001");
        request.addParameter("password", (String) SecurityTestUsers.column("MES001", "encrypted_foundation_password"));
        request.addParameter("pageID", "M0002");
        request.addParameter("ServiceName", "mes-main-service");
        // Login and the page check happen in this one pass, so the chain runs once.
        guard.doFilter(request, new MockHttpServletResponse(), chain);
        assertEquals(1, passed[0]);
        PosUserIF user = (PosUserIF) request.getSession().getAttribute(PosSecurityConstants.USER);
        assertEquals("MES001", user.getUserID());
        // No current page is left set once doFilter returns.
        assertNull(PosMenu.getCurPage());

        MockHttpServletRequest other = new MockHttpServletRequest("GET", "/glue/page.do");
        // Sharing the session carries the signed-in user over, so this request skips login and
        // fails only on the page check.
        other.setSession(request.getSession());
        other.addParameter("pageID", "NO_SUCH_PAGE");
        try {
            guard.doFilter(other, new MockHttpServletResponse(), chain);
            fail();
        } catch (ServletException e) {
            // The filter wraps the access failure in a ServletException, and its root cause tells
            // this failure apart from others.
            assertTrue(String.valueOf(e.getRootCause()), e.getRootCause() instanceof PosPageAccessException);
        }

        MockHttpServletRequest wrong = new MockHttpServletRequest("GET", "/glue/page.do");
        wrong.addParameter("user_id", "MES001");
        // The plain text differs from the stored column text, so the generic comparison fails.
        wrong.addParameter("password", "mes001pw");
        MockHttpServletResponse response = new MockHttpServletResponse();
        guard.doFilter(wrong, response, chain);
        assertEquals("/loginForm.jsp", response.getForwardedUrl());
        // The count stays at 1 because a failed login forwards instead of calling the chain.
        assertEquals(1, passed[0]);
    }
}
