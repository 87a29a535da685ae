/*
 * Checks that PosFileResourceUtil resolves a classpath name to the same resource whether it is
 * written with '/' or '\'. It also checks that getResource and getResourceAsStream both report a
 * missing name as a PosException whose message starts with a fixed prefix.
 */
package com.zentalin.glue.util;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zentalin.glue.PosException;

import java.io.InputStream;

import org.junit.Test;

/** Classpath lookups through PosFileResourceUtil. */
public class PosFileResourceUtilTest {

    @Test
    public void findsResourcesAlsoWithBackslashes() throws Exception {
        assertTrue(PosFileResourceUtil.getResource("service/forward-service.xml").getPath().endsWith("service/forward-service.xml"));
        // The backslash form resolves to a URL whose path uses forward slashes.
        assertTrue(PosFileResourceUtil.getResource("service\\forward-service.xml").getPath().endsWith("service/forward-service.xml"));
        InputStream in = PosFileResourceUtil.getResourceAsStream("service\\forward-service.xml");
        // A first byte of '<' shows the stream really is the XML file.
        assertTrue(in.read() == '<');
        in.close();
    }

    @Test
    public void aMissingResourceNamesTheClassRoot() {
        try {
            // The missing name is written once with a backslash and once with a slash, so both
            // forms reach the not-found message.
            PosFileResourceUtil.getResource("no\\such.xml");
            fail();
        } catch (PosException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("File not found from class root path["));
        }
        try {
            PosFileResourceUtil.getResourceAsStream("no/such.xml");
            fail();
        } catch (PosException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("File not found from class root path["));
        }
    }
}
