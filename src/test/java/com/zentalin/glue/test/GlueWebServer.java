/*
 * Runs the web program under Jetty, with JSP support, inside the test JVM. start launches the
 * server on its first call and keeps it for the rest of the JVM. get calls start itself, so
 * callers need not start the server first, and it returns the status code and body as one string.
 */
package com.zentalin.glue.test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/** The program's web.xml and pages (src/main/webapp) served by Jetty on a free loopback port. */
public class GlueWebServer {

    private static Server server;
    private static String baseUrl;

    /** Starts the web program once per test JVM and gives its base URL (no trailing slash). */
    public static synchronized String start() throws Exception {
        if (server == null) {
            Server s = new Server();
            ServerConnector connector = new ServerConnector(s);
            connector.setHost("127.0.0.1");
            // Port 0 lets the OS pick a free port; the real port is read from the connector after
            // start.
            connector.setPort(0);
            s.addConnector(connector);
            WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
            // With parent loader priority, the webapp takes classes from the test class path
            // first, so it shares their static state with the tests.
            webapp.setParentLoaderPriority(true);
            // Registers Jasper's initializer and an instance manager so the JSPs under
            // src/main/webapp can be compiled and served.
            webapp.setAttribute("org.eclipse.jetty.containerInitializers",
                    Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
            webapp.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
            webapp.addBean(new ServletContainerInitializersStarter(webapp), true);
            s.setHandler(webapp);
            s.start();
            // server is set only after s.start() succeeds, so a failed start leaves it null and
            // the next call tries again.
            server = s;
            baseUrl = "http://127.0.0.1:" + connector.getLocalPort();
        }
        return baseUrl;
    }

    /** GETs path (with query) and gives "status\nbody". */
    public static String get(String path) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(start() + path).openConnection();
        int status = con.getResponseCode();
        // For status 400 and above the body comes from the error stream, which may be null and
        // then gives an empty body.
        InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            in.close();
        }
        // The body is decoded as UTF-8; for example, status 200 with body "ok" gives "200\nok".
        return status + "\n" + out.toString("UTF-8");
    }
}
