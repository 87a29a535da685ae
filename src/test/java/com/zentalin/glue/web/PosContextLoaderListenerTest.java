/*
 * Starts PosContextLoaderListener twice on one mock servlet context that points at
 * scheduler-context.xml. The first start runs with glue.scheduler.launcher cleared and the second
 * with it set to true. Only the second start stores a root web application context, and its
 * glueScheduler bean must be the same object that PosContext's bean factory returns as scheduler.
 * The property's earlier value is restored in the finally block.
 */
package com.zentalin.glue.web;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.zentalin.glue.context.PosContext;

import javax.servlet.ServletContextEvent;

import org.junit.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;

/** The scheduler node's listener starts the root context only with -Dglue.scheduler.launcher=true. */
public class PosContextLoaderListenerTest {

    @Test
    public void rootContextStartsTheSchedulerOnlyOnASchedulerNode() {
        // FileSystemResourceLoader makes the mock context resolve /WEB-INF paths against
        // src/main/webapp on disk, so the real context file is loaded.
        MockServletContext servletContext = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
        servletContext.addInitParameter("contextConfigLocation", "/WEB-INF/scheduler-context.xml");
        ServletContextEvent event = new ServletContextEvent(servletContext);
        String old = System.getProperty("glue.scheduler.launcher");
        PosContextLoaderListener listener = new PosContextLoaderListener();
        try {
            System.clearProperty("glue.scheduler.launcher");
            listener.contextInitialized(event);
            // Without the property no root context attribute is stored at all.
            assertNull(servletContext.getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE));

            System.setProperty("glue.scheduler.launcher", "true");
            listener.contextInitialized(event);
            WebApplicationContext root = (WebApplicationContext) servletContext.getAttribute(
                    WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);
            // One object from both lookups means the scheduler this context started is the one
            // that PosContext hands out.
            assertSame(PosContext.getBeanFactory().getBeanObject("scheduler"), root.getBean("glueScheduler"));
            listener.contextDestroyed(event);
        } finally {
            if (old == null) System.clearProperty("glue.scheduler.launcher");
            else System.setProperty("glue.scheduler.launcher", old);
        }
    }
}
