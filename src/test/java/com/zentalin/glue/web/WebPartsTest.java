/*
 * Drives four web parts directly with Spring's servlet mocks, without a running server:
 * PosGenericAction, PosPreLoader, PosServletContextListener and PosCharacterEncodingFilter.
 * HookedAction writes its before and after hooks into the shared calls list. Initializer counts
 * down the initialized latch when PosPreLoader calls it. The listener and filter tests each build
 * their own mock context or config.
 */
package com.zentalin.glue.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.web.context.PosServletContextListener;
import com.zentalin.glue.web.context.PosXmlWebApplicationContext;
import com.zentalin.glue.web.control.PosGenericAction;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.servlet.FilterChain;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.junit.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;

/** Struts hooks of PosGenericAction, PosPreLoader, the root-context listener and the encoding filter. */
public class WebPartsTest {

    /**
     * Shared by every HookedAction and never cleared; only one test here executes a HookedAction,
     * which is what lets the exact list check hold.
     */
    static final List<String> calls = new ArrayList<String>();
    /**
     * Count one, so the first initialize call releases the waiting test.
     */
    static final CountDownLatch initialized = new CountDownLatch(1);

    /** A class named in PosPreLoader's init-params. */
    public static class Initializer {
        /**
         * Called by PosPreLoader for the class named in its EventHandler init-param.
         */
        public void initialize() {
            initialized.countDown();
        }
    }

    /**
     * Before the service the request has no PosContext attribute yet, so the first entry reads
     * before:null; afterwards the context holds the forward name that was chosen.
     */
    public static class HookedAction extends PosGenericAction {
        public void beforeExecute(ActionMapping m, ActionForm f, HttpServletRequest req, HttpServletResponse res) {
            calls.add("before:" + req.getAttribute("PosContext"));
        }

        public void afterExecute(ActionMapping m, ActionForm f, HttpServletRequest req, HttpServletResponse res) {
            calls.add("after:" + ((PosContext) req.getAttribute("PosContext")).get("forwardname"));
        }
    }

    @Test
    public void genericActionRunsItsHooksAroundTheService() throws Exception {
        // Only success and failure forwards exist, so the returned path shows which one the action
        // picked.
        ActionMapping mapping = new ActionMapping();
        mapping.addForwardConfig(new ActionForward("success", "/ok.jsp", false));
        mapping.addForwardConfig(new ActionForward("failure", "/bad.jsp", false));
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/hooked.do");
        request.addParameter("ServiceName", "forward-service");
        // The session user is copied into the PosContext, as getSessionUserData checks below.
        request.getSession().setAttribute("user", "u1");
        // The ActionForm is null; the action reads ServiceName from the request parameters.
        ActionForward forward = new HookedAction().execute(mapping, null, request, new MockHttpServletResponse());
        assertEquals("/ok.jsp", forward.getPath());
        assertEquals("[before:null, after:success]", calls.toString());
        PosContext ctx = (PosContext) request.getAttribute("PosContext");
        assertEquals("forward-service", ctx.get("ServiceName"));
        assertEquals("u1", ctx.getSessionUserData("user"));
    }

    @Test
    public void preLoaderCallsInitializeOfTheNamedClass() throws Exception {
        // The private static preLoading flag is reached through reflection. It is set to false
        // before init and restored in finally, because as a static it is shared by every
        // PosPreLoader in the JVM.
        Field flag = PosPreLoader.class.getDeclaredField("preLoading");
        flag.setAccessible(true);
        Object before = flag.get(null);
        flag.set(null, Boolean.FALSE);
        try {
            MockServletConfig config = new MockServletConfig(new MockServletContext(), "preLoader");
            config.addInitParameter("EventHandler", Initializer.class.getName());
            new PosPreLoader().init(config);
            // The ten-second wait allows initialize to run on another thread; await returns false
            // if it is never called.
            assertTrue(initialized.await(10, TimeUnit.SECONDS));
        } finally {
            flag.set(null, before);
        }
    }

    @Test
    public void rootContextListenerStartsTheWebContext() {
        // /WEB-INF/web-context.xml is resolved from src/main/webapp on disk.
        MockServletContext servletContext = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
        servletContext.addInitParameter("contextConfigLocation", "/WEB-INF/web-context.xml");
        PosServletContextListener listener = new PosServletContextListener();
        listener.contextInitialized(new ServletContextEvent(servletContext));
        Object root = servletContext.getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);
        // The stored root must be a PosXmlWebApplicationContext; the message shows what was stored
        // otherwise.
        assertTrue(String.valueOf(root), root instanceof PosXmlWebApplicationContext);
        listener.contextDestroyed(new ServletContextEvent(servletContext));
    }

    @Test
    public void encodingFilterKeepsOrOverridesTheClientEncoding() throws Exception {
        // A one-element array lets the anonymous chain record the encoding it saw where the test
        // can read it.
        final String[] seen = new String[1];
        FilterChain chain = new FilterChain() {
            public void doFilter(ServletRequest req, ServletResponse res) {
                seen[0] = req.getCharacterEncoding();
            }
        };
        // With ignore=false an encoding the client already set is kept, while yes makes the filter
        // replace it with UTF-8, as the assertion below expects.
        for (String ignore : new String[] {"false", "yes"}) {
            MockFilterConfig config = new MockFilterConfig();
            config.addInitParameter("encoding", "UTF-8");
            config.addInitParameter("ignore", ignore);
            PosCharacterEncodingFilter filter = new PosCharacterEncodingFilter();
            filter.init(config);
            MockHttpServletRequest request = new MockHttpServletRequest();
            request.setCharacterEncoding("EUC-KR");
            filter.doFilter(request, new MockHttpServletResponse(), chain);
            assertEquals("false".equals(ignore) ? "EUC-KR" : "UTF-8", seen[0]);
            // A request with no encoding of its own still reaches the chain with one set, in both
            // modes.
            MockHttpServletRequest plain = new MockHttpServletRequest();
            filter.doFilter(plain, new MockHttpServletResponse(), chain);
            assertNotNull(seen[0]);
        }
    }
}
