/*
 * Builds a jar holding only a manifest, runs VersionInfo.main on it with System.out captured, and
 * checks the printed main and per-entry attributes. It then runs main without arguments and
 * expects the message for a glue.jar that is missing from the working directory.
 */
package com.zentalin.glue;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Test;

/** VersionInfo prints the manifest of the jar it is given, relative to the working directory. */
public class VersionInfoTest {

    /**
     * Swaps System.out for a buffer around main, restores it in finally, and returns what was
     * printed.
     */
    private static String run(String[] args) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            VersionInfo.main(args);
        } finally {
            System.setOut(old);
        }
        return out.toString();
    }

    @Test
    public void printsMainAndEntryAttributes() throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, "4.2.1");
        Attributes entry = new Attributes();
        entry.put(Attributes.Name.SPECIFICATION_TITLE, "glue core");
        manifest.getEntries().put("com/zentalin/glue/", entry);
        File jar = new File("target", "versioninfo-test.jar");
        jar.getParentFile().mkdirs();
        // Opening and closing JarOutputStream writes just the manifest, so the jar has no other
        // entries.
        new JarOutputStream(new FileOutputStream(jar), manifest).close();
        try {
            String text = run(new String[] {"target/versioninfo-test.jar"});
            assertTrue(text, text.indexOf("Implementation-Version : 4.2.1") > 0);
            // An entry section is expected as its name on its own line, followed by its
            // attributes.
            assertTrue(text, text.indexOf("\ncom/zentalin/glue/\nSpecification-Title : glue core") > 0);
        } finally {
            jar.delete();
        }
        // Runs after the jar has been deleted; with no argument, the default name glue.jar is
        // resolved under user.dir.
        assertTrue(run(new String[0]).indexOf("Cannot find " + System.getProperty("user.dir") + File.separator + "glue.jar") > 0);
    }
}
