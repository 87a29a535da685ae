/*
 * Copies the message and label property files from the classpath into a fresh temporary folder and
 * points the CONFIG_PATH and glue.message.checkTerm system properties at it. It then asks
 * PosMessageHandler for texts by key and locale, with and without parameter arrays for the {0},
 * {1} placeholders. Next it rewrites one label file and polls until the handler returns the new
 * text. Both properties are put back in a finally block, so later tests in the same JVM see their
 * earlier values.
 */
package com.zentalin.glue.util.message;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.junit.Test;

/**
 * Message and label texts from the shipped config/ files, copied to a folder that CONFIG_PATH
 * names for this test, with parameters and reload of a changed file.
 */
public class PosMessageHandlerTest {

    /**
     * Streams one resource under config/ into dir under the same name in 4096-byte chunks. The
     * loop ends when read returns -1, or 0 on an empty read.
     */
    private static void copy(String name, File dir) throws Exception {
        InputStream in = PosMessageHandlerTest.class.getClassLoader().getResourceAsStream("config/" + name);
        OutputStream out = new FileOutputStream(new File(dir, name));
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        out.close();
    }

    @Test
    public void textsWithParametersAndReload() throws Exception {
        // createTempFile reserves a unique name; deleting that file and making a directory of the
        // same name gives an empty folder that no other run shares.
        File dir = File.createTempFile("glue-config", "");
        dir.delete();
        dir.mkdir();
        String[] names = {"message_en.properties", "message_ko.properties", "label_en.properties", "label_ko.properties"};
        for (int i = 0; i < names.length; i++) copy(names[i], dir);

        // The earlier values are kept so restore can put them back; null means the property was
        // unset.
        String oldPath = System.getProperty("CONFIG_PATH");
        String oldTerm = System.getProperty("glue.message.checkTerm");
        System.setProperty("CONFIG_PATH", dir.getPath());
        // The handler reads this check term together with CONFIG_PATH, and the reload check
        // further down depends on it being short.
        System.setProperty("glue.message.checkTerm", "100");
        try {
            // The handler reads CONFIG_PATH and the check term when its class loads, i.e. here.
            assertEquals("Service SVC1 failed:\nno row",
                    PosMessageHandler.getMessage("glue.service.error", new String[] {"SVC1", "no row"}, Locale.US));
            assertEquals("\uC11C\uBE44\uC2A4 SVC1 \uC2DC\uC791",
                    PosMessageHandler.getMessage("glue.service.start", new String[] {"SVC1"}, Locale.KOREA));
            // Without a parameter array the placeholder stays as written, and Locale.ENGLISH finds
            // the same English texts that Locale.US found above.
            assertEquals("Service {0} started", PosMessageHandler.getMessage("glue.service.start", Locale.ENGLISH));
            assertEquals("\uB85C\uADF8\uC778", PosMessageHandler.getLabel("label.login", Locale.KOREAN));
            // The one parameter, 2, fills the placeholder of the Korean label.
            assertEquals("2\uC870", PosMessageHandler.getLabel("label.work.group", new String[] {"2"}, Locale.KOREAN));
            // A key missing from the file and a locale with no file of its own both give an empty
            // string, not null.
            assertEquals("", PosMessageHandler.getLabel("label.none", Locale.ENGLISH));
            assertEquals("", PosMessageHandler.getLabel("label.login", Locale.FRENCH));

            File en = new File(dir, "label_en.properties");
            OutputStream out = new FileOutputStream(en);
            // The rewritten file holds only label.login, encoded as UTF-8.
            out.write("label.login=Log on\n".getBytes("UTF-8"));
            out.close();
            // Pushing the modification time five seconds ahead makes the change visible even if
            // the rewrite lands within the file system's timestamp resolution of the copy.
            en.setLastModified(en.lastModified() + 5000);
            // Polls every 50 ms for at most five seconds until the reload shows; the assertion
            // after the loop then reports the text actually returned.
            long until = System.currentTimeMillis() + 5000;
            while (!"Log on".equals(PosMessageHandler.getLabel("label.login", Locale.ENGLISH))
                    && System.currentTimeMillis() < until) {
                Thread.sleep(50);
            }
            assertEquals("Log on", PosMessageHandler.getLabel("label.login", Locale.ENGLISH));
        } finally {
            restore("CONFIG_PATH", oldPath);
            restore("glue.message.checkTerm", oldTerm);
        }
    }

    /**
     * Puts a property back, clearing it when it had no earlier value, because System.setProperty
     * rejects a null value.
     */
    private static void restore(String key, String value) {
        if (value == null) System.clearProperty(key); else System.setProperty(key, value);
    }
}
