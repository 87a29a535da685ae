/*
 * Runs two service XMLs through the business controller and checks what their activities leave in
 * the PosContext. The file service lists, hands out and deletes files of target/sw-files, and the
 * test expects relative paths that climb out of that folder to be neither removed nor handed out.
 * The remote service posts context values to an in-process HTTP server that answers with JSON, and
 * it fetches a page by a URL that has no scheme. JSON fields become context values, and a missing
 * page must fail the run with PosException.
 */
package com.zentalin.glue.biz.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zentalin.glue.PosException;
import com.zentalin.glue.biz.control.PosBizProvider;
import com.zentalin.glue.context.PosContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;

/** Server-file and remote-call activities, each run from a service XML by the controller. */
public class ServiceActivitiesTest {

    /**
     * Returns whatever the controller's doAction returns, but the tests read their results from
     * the context they passed in.
     */
    static PosContext run(PosContext ctx, String service) {
        ctx.put("ServiceName", service);
        return PosBizProvider.getController().doAction(ctx);
    }

    @Test
    public void listDownloadAndRemoveServerFiles() throws Exception {
        File dir = new File("target/sw-files");
        dir.mkdirs();
        for (String name : new String[] {"a.txt", "b.txt"}) {
            FileWriter w = new FileWriter(new File(dir, name));
            w.write(name);
            w.close();
        }
        // A file beside the served folder, which can be reached from that folder only as
        // "../sw-outside.txt".
        new File("target/sw-outside.txt").createNewFile();
        PosContext ctx = new PosContext();
        ctx.put("down", new String[] {"a.txt"});
        // Values are String[], as request parameters would be.
        ctx.put("remove", new String[] {"b.txt", "../sw-outside.txt"});
        run(ctx, "sw-files-service");
        assertEquals(2, ((List) ctx.get("files")).size());
        assertEquals(new File(dir, "a.txt").getCanonicalFile(), ((File) ctx.get("downFile")).getCanonicalFile());
        assertFalse(new File(dir, "b.txt").exists());
        assertTrue(new File(dir, "a.txt").exists());
        // The path that climbs out of the folder must leave the outside file in place, while b.txt
        // inside the folder is removed.
        assertTrue(new File("target/sw-outside.txt").exists());

        PosContext outside = new PosContext();
        outside.put("down", new String[] {"../sw-outside.txt"});
        run(outside, "sw-files-service");
        // Downloading through ".." must yield no downFile at all.
        assertNull(outside.get("downFile"));
    }

    @Test
    public void remoteGlueServiceAnswerAndUrlPageGoIntoTheContext() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress() below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/glue", new HttpHandler() {
            public void handle(HttpExchange ex) {
                Map form = new HashMap();
                for (String pair : read(ex.getRequestBody()).split("&")) {
                    String[] kv = pair.split("=", 2);
                    form.put(decode(kv[0]), decode(kv[1]));
                }
                // The service's values arrive as one JSON object in the form field "params", while
                // ServiceName and method arrive as fields of their own.
                JSONObject params = JSONObject.fromObject(form.get("params"));
                JSONObject answer = new JSONObject();
                answer.put("called", form.get("ServiceName") + "/" + form.get("method"));
                JSONObject echo = new JSONObject();
                echo.put("name", params.getString("name").toUpperCase());
                answer.put("echo", echo);
                JSONArray rows = new JSONArray();
                JSONArray codes = params.getJSONArray("codes");
                for (int i = 0; i < codes.size(); i++) rows.add(JSONObject.fromObject("{\"code\":\"" + codes.get(i) + "\"}"));
                answer.put("rows", rows);
                answer.put("codes", codes);
                // An empty array, which the test expects to be neither copied into the context nor
                // listed in wsKeys.
                answer.put("none", new JSONArray());
                // Counts the keys sent in params; the test expects "2", and the handler reads name
                // and codes, so notText and the URL values are not sent.
                answer.put("sent", String.valueOf(params.size()));
                reply(ex, answer.toString());
            }
        });
        server.createContext("/page", new HttpHandler() {
            public void handle(HttpExchange ex) {
                // The spaces around the text check that the stored page is trimmed.
                reply(ex, " page for " + ex.getRequestURI().getQuery() + " ");
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            PosContext ctx = new PosContext();
            ctx.put("wsUrl", new String[] {base + "/glue"});
            // No scheme is given, and the query already holds lang=ko.
            ctx.put("pageUrl", new String[] {"127.0.0.1:" + server.getAddress().getPort() + "/page?lang=ko"});
            ctx.put("name", "kim");
            ctx.put("codes", new String[] {"A1", "B2"});
            ctx.put("notText", new Integer(3));
            run(ctx, "sw-remote-service");
            assertEquals("remote-echo/callGlueService", ctx.get("called"));
            assertEquals("KIM", ((Map) ctx.get("echo")).get("name"));
            assertEquals("B2", ((Map) ((List) ctx.get("rows")).get(1)).get("code"));
            assertEquals("A1", ((List) ctx.get("codes")).get(0));
            assertEquals("2", ctx.get("sent"));
            assertFalse(ctx.containsKey("none"));
            String keys = (String) ctx.get("wsKeys");
            assertTrue(keys, keys.contains("echo") && keys.contains("rows") && !keys.contains("none"));
            // The name value is appended to the page URL's existing query after "&".
            assertEquals("page for lang=ko&name=kim", ctx.get("page"));
            // a page the server does not have fails the step
            PosContext missing = new PosContext();
            missing.put("wsUrl", new String[] {base + "/glue"});
            // No context is registered for /nopage, so the server answers with an error status,
            // and the step must throw rather than keep that answer as the page.
            missing.put("pageUrl", new String[] {"127.0.0.1:" + server.getAddress().getPort() + "/nopage"});
            missing.put("name", "kim");
            missing.put("codes", new String[] {"A1"});
            try {
                run(missing, "sw-remote-service");
                fail("the error text was taken as the page");
            } catch (PosException expected) {
            }
        } finally {
            // A delay of 0 stops the server at once, even when an assertion has failed.
            server.stop(0);
        }
    }

    static String read(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads one byte at a time until the end of the stream, then decodes the whole as
            // UTF-8, so multi-byte characters are never split.
            for (int n; (n = in.read()) >= 0; ) out.write(n);
            return out.toString("UTF-8");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void reply(HttpExchange ex, String body) {
        try {
            byte[] bytes = body.getBytes("UTF-8");
            // The length must be the byte count so that the client reads exactly the UTF-8 body.
            ex.sendResponseHeaders(200, bytes.length);
            OutputStream out = ex.getResponseBody();
            out.write(bytes);
            out.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
