/*
 * Runs service definitions through the controller against table SW_T_ITEM. It checks both the
 * counts and row sets the database activities leave in the context and the rows left in the table.
 * The class setup recreates the table once, and each test empties it first so no test sees
 * another's rows. The helpers build a context from alternating key/value arguments, build maps and
 * lists for row-based parameters, and join a returned row set into an ID string. Service failures
 * reach the tests as PosException, which they match by message text.
 */
package com.zentalin.glue.biz.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zentalin.glue.PosException;
import com.zentalin.glue.biz.control.PosBizController;
import com.zentalin.glue.biz.control.PosBizProvider;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.dao.vo.PosRowSet;
import com.zentalin.glue.test.GlueTestDatabase;

import java.io.File;
import java.io.FileWriter;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** Database activities and transactions, each run from a service XML by the controller. */
public class ServiceDataTest {

    @BeforeClass
    public static void tables() throws Exception {
        GlueTestDatabase.load();
        // Dropping first lets the suite rerun on a database that still holds the table from an
        // earlier run.
        GlueTestDatabase.execute("DROP TABLE IF EXISTS SW_T_ITEM; CREATE TABLE SW_T_ITEM (ID INTEGER PRIMARY KEY, NAME VARCHAR(20), QTY INTEGER)");
    }

    /**
     * Arguments come in key, value pairs, so an odd count throws ArrayIndexOutOfBoundsException
     * when the last key has no value. ServiceName is put first, so a later pair with the same key
     * would overwrite it.
     */
    static PosContext run(String service, Object... keyValues) {
        PosContext ctx = new PosContext();
        ctx.put("ServiceName", service);
        for (int i = 0; i < keyValues.length; i += 2) ctx.put(keyValues[i], keyValues[i + 1]);
        return PosBizProvider.getController().doAction(ctx);
    }

    static Map row(String... keyValues) {
        Map m = new HashMap();
        for (int i = 0; i < keyValues.length; i += 2) m.put(keyValues[i], keyValues[i + 1]);
        return m;
    }

    static List list(Object... items) {
        List l = new ArrayList();
        for (Object o : items) l.add(o);
        return l;
    }

    /**
     * Consumes the row set: once joined it has no rows left, so each row set can be turned into
     * IDs only once. Rows with IDs 3, 4 and 5 give "3,4,5", with a comma only between IDs.
     */
    static String ids(Object rowSet) {
        PosRowSet rs = (PosRowSet) rowSet;
        StringBuilder sb = new StringBuilder();
        while (rs.hasNext()) sb.append(sb.length() == 0 ? "" : ",").append(rs.next().getAttribute("ID"));
        return sb.toString();
    }

    @Test
    public void selectInsertUpdateDeleteInEveryMode() throws Exception {
        GlueTestDatabase.execute("DELETE FROM SW_T_ITEM");
        // One call carries the inputs for every mode at once: single values, parallel arrays,
        // lists of row maps, named values and paging values.
        PosContext ctx = run("sw-crud-service", "ID", "1", "NAME", "one", "QTY", "10",
                "chk", new String[] {"0", "1"}, "IDS", new String[] {"2", "3"}, "NAMES", new String[] {"two", "three"},
                "QTYS", new String[] {"20", "30"}, "rows", list(row("ID", "4", "NAME", "four", "QTY", "40"),
                        row("ID", "5", "NAME", "five", "QTY", "50")),
                "MINQTY", new String[] {"25"}, "likeName", "f%", "pg", "2", "psize", "3",
                "qtyRows", list(row("QTY", "11", "ID", "1")), "NEWNAMES", new String[] {"TWO", "THREE"},
                "DELID", "5", "delRows", list(row("ID", "4")));
        assertEquals(1, ctx.get("sw.insert_insertCnt"));
        assertEquals(2, ctx.get("insChkCnt"));
        assertEquals(2, ctx.get("insListCnt"));
        // The expected IDs match the rows inserted here whose QTY is above MINQTY 25 (30, 40, 50),
        // and then those whose NAME matches f% (four, five).
        assertEquals("3,4,5", ids(ctx.get("found")));
        assertEquals("4,5", ids(ctx.get("foundNamed")));
        assertEquals("5", ids(ctx.get("paged")));
        assertEquals("3,4,5", ids(ctx.get("pagedNamed")));
        assertEquals(1, ctx.get("modCnt"));
        assertEquals(2, ctx.get("sw.updateNamed_updateCnt"));
        assertEquals(1, ctx.get("sw.delete_deleteCnt"));
        assertEquals(1, ctx.get("delNamedCnt"));
        // Rows 4 and 5 are gone through DELID and delRows, row 1's QTY is 11 from qtyRows, and
        // rows 2 and 3 carry the NEWNAMES values, so this is the table after every step has run.
        assertEquals("1,one,11;2,TWO,20;3,THREE,30", GlueTestDatabase.rows("SELECT ID, NAME, QTY FROM SW_T_ITEM ORDER BY ID"));
    }

    @Test
    public void transactionsAreCommittedOrRolledBackAsTheServiceSays() throws Exception {
        GlueTestDatabase.execute("DELETE FROM SW_T_ITEM");
        // Of the five runs only IDs 11 and 14 stay: 11 commits, 12 fails and is rolled back, and
        // 13 is rolled back although its service returns normally. 14 is kept because its failing
        // part runs as a sub-service in its own transaction, while 15's sub-service joins the
        // caller's transaction and is rolled back with it.
        run("sw-tx-service", "ID", "11", "NAME", "kept", "QTY", "1");
        // Setting both failA and failB raises two events at once, the case the engine reports as
        // Too Many Event Error.
        failing("sw-tx-service", "ID", "12", "NAME", "lost", "QTY", "1", "failA", "x", "failB", "x");
        run("sw-txfalse-service", "ID", "13", "NAME", "rolled", "QTY", "1");
        failing("sw-txsub-service", "ID", "14", "NAME", "own", "QTY", "1", "subA", "x", "subB", "x");
        failing("sw-txsubjoin-service", "ID", "15", "NAME", "joined", "QTY", "1", "subA", "x", "subB", "x");
        assertEquals("11;14", GlueTestDatabase.rows("SELECT ID FROM SW_T_ITEM ORDER BY ID"));
    }

    /**
     * Passes only if the run throws a PosException whose message holds Too Many Event Error. A
     * normal return fails the test with the service name as the message, and any other exception
     * propagates.
     */
    static void failing(String service, Object... keyValues) {
        try {
            run(service, keyValues);
            fail(service);
        } catch (PosException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Too Many Event Error"));
        }
    }

    @Test
    public void fileOfTcsIsOneTransaction() throws Exception {
        GlueTestDatabase.execute("DELETE FROM SW_T_ITEM");
        // The final check shows that only the two lines before the blank line end up in the table.
        File ok = tcFile("sw-tc-ok.txt", "SWFILE01101\nSWFILE01102\n\nSWFILE01103\n");
        ((PosBizController) PosBizProvider.getController()).doFileTCAction(ok.getPath());
        // The same TC twice inserts the same key twice. The primary-key violation fails the file,
        // and the last check shows that the row from its first line is not kept either.
        File bad = tcFile("sw-tc-bad.txt", "SWFILE01201\nSWFILE01201\n");
        try {
            ((PosBizController) PosBizProvider.getController()).doFileTCAction(bad.getPath());
            fail();
        } catch (PosException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("sw_t_item_pkey"));
        }
        assertEquals("101,SWFILE01101;102,SWFILE01102", GlueTestDatabase.rows("SELECT ID, NAME FROM SW_T_ITEM ORDER BY ID"));
    }

    /**
     * Writes under target, relative to the working directory, which must already exist; an
     * existing file of that name is overwritten.
     */
    static File tcFile(String name, String text) throws Exception {
        File f = new File("target", name);
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        return f;
    }

    @Test
    public void callProcedureGoesAsFarAsItsCode() {
        try {
            run("sw-procedure-service");
            fail();
        } catch (PosException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(":null don't have"));
        }
    }
}
