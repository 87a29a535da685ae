/*
 * Checks that PosQueryLoader gathers query definitions from a "query" folder under each class-path
 * root, whether that root is a class directory or a jar. The isolated cases swap the thread's
 * context class loader for a URLClassLoader over one root with a null parent, so only that root's
 * file is seen and exactly one query loads; the saved loader is restored in finally. A loaded
 * definition rewrites named parameters to "?" while keeping the original text and the parameter
 * names.
 */
package com.zentalin.glue.dao.manager;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The query folder is found from class directories (target/classes, WEB-INF/classes of a war) and from a jar. */
public class PosQueryLoaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One named query, x.one, with a single named parameter, :A.
     */
    static final String QUERY = "<queryMap><query id=\"x.one\" isNamed=\"true\">SELECT :A</query></queryMap>";

    @Test
    public void readsTheQueryFilesOfEveryClassPathRoot() {
        // Uses the normal context loader, so both the main and the test resource roots contribute
        // queries.
        Map queries = (Map) new PosQueryLoader().loadCacheObject("queryDef", "_sql-region");
        assertTrue(queries.containsKey("dao.now"));   // src/main/resources/query
        assertTrue(queries.containsKey("daot.byQty")); // src/test/resources/query
    }

    @Test
    public void readsQueryFilesFromWebInfClassesOfAnUnpackedWar() throws Exception {
        File classes = new File(tmp.getRoot(), "webapp/WEB-INF/classes");
        // The file sits in a subfolder of query, so nested folders are searched too.
        new File(classes, "query/sub").mkdirs();
        write(new File(classes, "query/sub/war-query.xml"), QUERY);
        assertLoadsTheQuery(classes.toURI().toURL());
    }

    @Test
    public void readsQueryFilesFromAJar() throws Exception {
        File jar = tmp.newFile("app.jar");
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        // An explicit directory entry for query/ is written before the file entry inside it.
        out.putNextEntry(new ZipEntry("query/"));
        out.putNextEntry(new ZipEntry("query/jar-query.xml"));
        out.write(QUERY.getBytes("UTF-8"));
        out.close();
        assertLoadsTheQuery(jar.toURI().toURL());
    }

    private void assertLoadsTheQuery(URL root) throws Exception {
        Thread thread = Thread.currentThread();
        ClassLoader saved = thread.getContextClassLoader();
        // The null parent stops delegation, so the project's own query files stay hidden and the
        // map holds only x.one.
        thread.setContextClassLoader(new URLClassLoader(new URL[] {root}, null));
        try {
            Map queries = (Map) new PosQueryLoader().loadCacheObject("queryDef", "_sql-region");
            assertEquals(1, queries.size());
            PosQueryDefinition def = (PosQueryDefinition) queries.get("x.one");
            // ":A" becomes "?" for JDBC, while getQueryStatement(true) keeps the named form.
            assertEquals("SELECT ?", def.getQueryStatement());
            assertEquals("SELECT :A", def.getQueryStatement(true));
            assertEquals("[A]", def.getNamedParameter().toString());
        } finally {
            thread.setContextClassLoader(saved);
        }
    }

    private static void write(File file, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }
}
