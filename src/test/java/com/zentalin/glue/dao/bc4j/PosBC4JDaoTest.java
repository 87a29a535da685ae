/*
 * Exercises the BC4J data access layer against a test database that is loaded once for the class.
 * The dao and the transaction manager come from the bean factory, and the app module provider is
 * taken from that transaction manager, so view objects the test fetches belong to the module the
 * dao posts through. Writes stay invisible to the helper queries, which use their own JDBC
 * connections, until tx.commit, and rollback drops them. Each block that opens a transaction ends
 * with clearTransactionStatus in finally.
 */
package com.zentalin.glue.dao.bc4j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zentalin.glue.biz.control.PosBizProvider;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.dao.vo.PosBC4JPageSet;
import com.zentalin.glue.dao.vo.PosBC4JRowSet;
import com.zentalin.glue.dao.vo.PosParameter;
import com.zentalin.glue.dao.vo.PosRow;
import com.zentalin.glue.dao.vo.PosRowSet;
import com.zentalin.glue.test.GlueTestDatabase;
import com.zentalin.glue.transaction.PosBC4JTransactionManager;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Types;

import oracle.jbo.ViewObject;

import org.junit.BeforeClass;
import org.junit.Test;

/** BC4J data access: PosBC4JDao, PosAppModuleProviderImpl, the row wrappers and PosBC4JTransactionManager, as the beans wire them. */
public class PosBC4JDaoTest {

    private static PosBC4JDao dao;
    private static PosBC4JTransactionManager tx;
    private static PosAppModuleProvider provider;

    /**
     * Runs once before any test, so a transaction left open by one test is still there for the
     * next unless it is cleared.
     */
    @BeforeClass
    public static void setUp() throws Exception {
        GlueTestDatabase.load();
        dao = (PosBC4JDao) PosContext.getBeanFactory().getBeanObject("bc4jdao");
        tx = (PosBC4JTransactionManager) PosContext.getBeanFactory().getBeanObject("bc4jTransactionManager");
        // Taken from tx rather than built anew, so provider.getAppModule() returns the module
        // holding the dao's uncommitted rows; the direct view-object checks below rely on seeing
        // those rows.
        provider = tx.getAppModuleProvider();
    }

    /**
     * Reads through a fresh connection outside the BC4J transaction, so it sees only committed
     * data; it returns null when no row has the id.
     */
    private static String nameInDatabase(String id) throws Exception {
        Connection con = GlueTestDatabase.connect();
        try {
            ResultSet rs = con.createStatement().executeQuery("SELECT item_name FROM glue_bc4j_item WHERE item_id = '" + id + "'");
            return rs.next() ? rs.getString(1) : null;
        } finally {
            con.close();
        }
    }

    /**
     * Counts committed rows whose item_id matches a LIKE pattern; for example, "T8-SVC-%" counts
     * T8-SVC-1 and T8-SVC-2 but nothing posted and not yet committed.
     */
    private static int count(String like) throws Exception {
        Connection con = GlueTestDatabase.connect();
        try {
            ResultSet rs = con.createStatement().executeQuery("SELECT count(*) FROM glue_bc4j_item WHERE item_id LIKE '" + like + "'");
            // count(*) always yields exactly one row, so next() needs no check.
            rs.next();
            return rs.getInt(1);
        } finally {
            con.close();
        }
    }

    /**
     * Positional value parameters follow array order: {"T8-P1", "part1", 1} sets indices 0, 1 and
     * 2.
     */
    private static PosParameter values(Object[] values) {
        PosParameter p = new PosParameter();
        for (int i = 0; i < values.length; i++) p.setValueParamter(i, values[i]);
        return p;
    }

    @Test
    public void serviceInsertsAndFindsThroughBC4JAndCommits() throws Exception {
        PosContext ctx = new PosContext();
        ctx.put("ServiceName", "bc4j-item-service");
        // itemId and itemName are one-element arrays, as request parameters arrive; qty and
        // secondId are plain strings.
        ctx.put("itemId", new String[] {"T8-SVC-1"});
        ctx.put("itemName", new String[] {"bolt"});
        ctx.put("qty", "12");
        ctx.put("secondId", "T8-SVC-2");
        PosBizProvider.getController().doAction(ctx);

        PosRowSet found = (PosRowSet) ctx.get("item");
        assertEquals(1, found.count());
        PosRow row = found.next();
        assertEquals("bolt", row.getAttribute("ITEM_NAME"));
        // qty was given as the string "12" but comes back from the row as a Number.
        assertEquals(12, ((Number) row.getAttribute("qty")).intValue());
        assertEquals(new Integer(1), ctx.get("BcItems_insertCnt"));
        assertEquals("bolt", nameInDatabase("T8-SVC-1"));
        // Both ids, from itemId and from secondId, were committed, so the pattern counts 2.
        assertEquals(2, count("T8-SVC-%"));

        // The same service again: its first insert breaks the key, so the controller rolls back.
        ctx = new PosContext();
        ctx.put("ServiceName", "bc4j-item-service");
        // Both ids are T8-SVC-3, so the service's two inserts collide on the key.
        ctx.put("itemId", "T8-SVC-3");
        ctx.put("secondId", "T8-SVC-3");
        try {
            PosBizProvider.getController().doAction(ctx);
            fail("duplicate key must fail");
        } catch (RuntimeException expected) {
        }
        // Still 2: the rollback also removed whichever T8-SVC-3 insert had gone through.
        assertEquals(2, count("T8-SVC-%"));
    }

    @Test
    public void updateDeletePageAndStatementsThroughTheDao() throws Exception {
        try {
            // Inserts rows T8-P1 to T8-P5 with qty 1 to 5; each insert reports one affected row.
            for (int i = 1; i <= 5; i++) {
                assertEquals(1, dao.insert("BcItems", values(new Object[] {"T8-P" + i, "part" + i, new Integer(i)})));
            }
            // T8-X1 lies outside the T8-P% pattern, so a filtered find can be told apart from an
            // unfiltered one.
            assertEquals(1, dao.insert("BcItems", values(new Object[] {"T8-X1", "other", new Integer(0)})));
            PosParameter where = new PosParameter();
            where.setWhereClauseParameter(0, "T8-P%");
            PosRowSet all = dao.find("BcItems", "item_id LIKE ?", where);
            assertEquals(5, all.count());
            // That call's where clause and its parameter are not left on the shared view object.
            assertTrue(dao.find("BcItems").count() > 5);

            PosParameter change = new PosParameter();
            change.setWhereClauseParameter(0, "T8-P2");
            change.setValueParamter("ITEM_NAME", "changed");
            // BcItemById takes the id as where parameter 0; the named value sets ITEM_NAME on that
            // single row.
            assertEquals(1, dao.update("BcItemById", change));
            PosParameter gone = new PosParameter();
            gone.setWhereClauseParameter(0, "T8-P3");
            assertEquals(1, dao.delete("BcItemById", gone));

            // After P3 is deleted, the ordered matches are P1, P2, P4 and P5; with both paging
            // arguments set to 2, the page holds the last two rows, P4 and P5.
            PosRowSet page = dao.findForNavigationPage("BcItems", "item_id LIKE ?", "item_id", where, 2, 2);
            PosRow[] rows = page.getAllRow();
            assertEquals(2, rows.length);
            assertEquals("T8-P4", rows[0].getAttribute("item_id"));
            assertEquals("T8-P5", rows[1].getAttribute("item_id"));

            PosRowSet byStatement = dao.findByQueryStatement(
                    "SELECT item_name FROM glue_bc4j_item WHERE item_id LIKE 'T8-P%' ORDER BY item_id");
            // Raw SQL runs inside the same transaction, so it already sees P2 renamed and P3 gone:
            // index 1 is P2, and four rows remain.
            assertEquals("changed", byStatement.getAllRow()[1].getAttribute("item_name"));
            assertEquals(4, byStatement.count());
            assertEquals(4, dao.updateByQueryStatement("UPDATE glue_bc4j_item SET qty = 0 WHERE item_id LIKE 'T8-P%'"));

            // The caller registers the out parameter, executes the statement and closes it itself.
            CallableStatement call = dao.getCallableStatement("{? = call upper(?)}");
            call.registerOutParameter(1, Types.VARCHAR);
            call.setString(2, "bc4j");
            call.execute();
            assertEquals("BC4J", call.getString(1));
            call.close();

            // Row wrappers over the module's view object.
            ViewObject vo = provider.getAppModule().findViewObject("BcItems");
            vo.setWhereClause("item_id LIKE ?");
            vo.setWhereClauseParams(new Object[] {"T8-P%"});
            vo.setOrderByClause("item_id");
            // A range size of -1 puts every row in range, so getAllRowsInRange below returns all
            // four rows, not a single page.
            vo.setRangeSize(-1);
            vo.executeQuery();
            PosBC4JRowSet rowSet = new PosBC4JRowSet(vo);
            assertEquals(4, rowSet.count());
            PosRow first = rowSet.next();
            assertEquals("part1", first.getAttribute("item_name"));
            first.setAttribute("item_name", "renamed");
            // Three attributes: item_id, item_name and qty.
            assertEquals(3, first.getAttributes().size());
            assertTrue(rowSet.hasNext());
            rowSet.next();
            // After two next() calls the cursor is on P2; previous() returns P1, which shows the
            // value set through the wrapper.
            assertEquals("renamed", rowSet.previous().getAttribute("item_name"));
            rowSet.reset();
            assertFalse(rowSet.hasPrevious());
            PosBC4JPageSet pageSet = new PosBC4JPageSet(vo.getAllRowsInRange());
            assertEquals(4, pageSet.count());
            pageSet.next();
            // The page set wraps a plain row array; the second next() gives the second row, P2.
            assertEquals("T8-P2", pageSet.next().getAttribute("item_id"));
            assertEquals(4, pageSet.getAllRow().length);

            // Nothing is seen outside before commit; after it, all is.
            assertNull(nameInDatabase("T8-P1"));
            assertTrue(tx.commit());
        } finally {
            // Runs even when an assertion fails, so a broken test does not leave this transaction
            // for the next one.
            tx.clearTransactionStatus();
        }
        assertEquals("renamed", nameInDatabase("T8-P1"));
        assertEquals("changed", nameInDatabase("T8-P2"));
        assertNull(nameInDatabase("T8-P3"));

        // Rollback drops what was posted; release gives the next call a new module.
        try {
            // Only two values are given, so qty is left unset on this row.
            dao.insert("BcItems", values(new Object[] {"T8-R1", "rolled"}));
            assertTrue(tx.rollback());
        } finally {
            tx.clearTransactionStatus();
        }
        // After rollback, nothing from this insert reached the table.
        assertNull(nameInDatabase("T8-R1"));
    }

    @Test
    public void errorPaths() {
        try {
            dao.find("NoSuchView");
            fail();
        } catch (PosBC4JException e) {
            // A result above 0 requires the view name to appear in the message, but not at its
            // very start.
            assertTrue(e.getMessage(), e.getMessage().indexOf("NoSuchView") > 0);
        } finally {
            // A failed lookup can still leave transaction status behind, so it is cleared here.
            tx.clearTransactionStatus();
        }
        try {
            // Unsupported even with an empty parameter array.
            dao.batchUpdate("BcItems", new PosParameter[0]);
            fail();
        } catch (PosBC4JException e) {
            assertTrue(e.getMessage().startsWith("NOT SUPPORT"));
        }
        try {
            // A provider with no definition set fails when the module is requested, not when it is
            // constructed.
            new PosAppModuleProviderImpl().getAppModule();
            fail();
        } catch (PosAppModuleException e) {
            assertTrue(e.getMessage().indexOf("no appModuleDefinition") > 0);
        }
        // A definition that names a module file which does not exist makes module creation fail
        // with its own message.
        PosAppModuleProviderImpl wrong = new PosAppModuleProviderImpl();
        PosAppModuleDefinition def = new PosAppModuleDefinition();
        def.setAppModuleDefName("bc4j/no-such-module.properties");
        def.setAppModuleConfigName("GlueBC4JLocal");
        wrong.setAppModuleDefinition(def);
        try {
            wrong.getAppModule();
            fail();
        } catch (PosAppModuleException e) {
            assertTrue(e.getMessage().startsWith("ERROR on creating Application Module"));
        }
    }
}
