/*
 * Sends GET and POST requests to the server that GlueWebServer starts and keeps the result of the
 * last one in public fields, returning itself so calls can chain. Every stored cookie goes out
 * with each request, and each answer's Set-Cookie headers update the store. One instance therefore
 * keeps a session across calls, while tests can also plant or read cookies directly. Redirects are
 * not followed, so status and location describe the redirect itself.
 */
package com.zentalin.glue.web.security;

import com.zentalin.glue.test.GlueWebServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A browser of the web program for the security tests: keeps cookies, does not follow redirects. */
public class MesClient {

    /**
     * Cookie name to value in first-set order, sent with every request; tests may put entries in
     * directly.
     */
    public final Map<String, String> cookies = new LinkedHashMap<String, String>();
    /** Set-Cookie headers of the last answer. */
    public List<String> setCookies;
    /**
     * Location header of the last answer, or null when it had none.
     */
    public String location;
    public int status;
    public String body;

    public MesClient get(String path) throws Exception {
        return send("GET", path, null);
    }

    /**
     * nameValues alternate names and values; values are URL-encoded as UTF-8 and names are sent as
     * given, so post(p, "a", "1 2") sends a=1+2.
     */
    public MesClient post(String path, String... nameValues) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < nameValues.length; i += 2) {
            if (form.length() > 0) form.append('&');
            form.append(nameValues[i]).append('=').append(URLEncoder.encode(nameValues[i + 1], "UTF-8"));
        }
        return send("POST", path, form.toString());
    }

    private MesClient send(String method, String path, String form) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(GlueWebServer.start() + path).openConnection();
        con.setInstanceFollowRedirects(false);
        con.setRequestMethod(method);
        StringBuilder cookie = new StringBuilder();
        for (Map.Entry<String, String> c : cookies.entrySet()) {
            if (cookie.length() > 0) cookie.append("; ");
            cookie.append(c.getKey()).append('=').append(c.getValue());
        }
        // No Cookie header is sent while the store is empty.
        if (cookie.length() > 0) con.setRequestProperty("Cookie", cookie.toString());
        if (form != null) {
            con.setDoOutput(true);
            // The body is a URL-encoded form declared as UTF-8.
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = con.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
        }
        status = con.getResponseCode();
        location = con.getHeaderField("Location");
        setCookies = con.getHeaderFields().get("Set-Cookie");
        if (setCookies != null) {
            for (String header : setCookies) {
                // Only the text before the first semicolon is the name=value pair; attributes such
                // as Path or Max-Age follow it. An empty value or Max-Age=0 removes the cookie
                // from the store, so _mesid=; Max-Age=0 deletes _mesid.
                String pair = header.split(";")[0];
                String name = pair.substring(0, pair.indexOf('=')).trim();
                String value = pair.substring(pair.indexOf('=') + 1).trim();
                if (value.length() == 0 || header.contains("Max-Age=0")) cookies.remove(name);
                else cookies.put(name, value);
            }
        }
        // Answers from 400 up are read from the error stream, which may be null and then leaves
        // body empty.
        InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
            in.close();
        }
        body = bytes.toString("UTF-8");
        return this;
    }

    /** The Set-Cookie header of the last answer for name, or null. */
    public String setCookie(String name) {
        // Matching name followed by = keeps a cookie whose name only starts with name from
        // matching.
        if (setCookies == null) return null;
        for (String header : setCookies) {
            if (header.startsWith(name + "=")) return header;
        }
        return null;
    }
}
