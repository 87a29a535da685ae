/*
 * Exercises the transaction layer against the table DAO_T_LAZY, which setUp recreates once for the
 * whole class. Writes go through the "dao" bean. committed() counts rows on a separate connection,
 * so inserts that are still uncommitted stay invisible to it. The tests drive the configured
 * transactionManager bean, a manager built by hand from a definition, full web requests, and
 * PosReleaseLazyTransactionFilter with a mock chain. The table is never emptied between tests, so
 * each test uses its own id prefix to keep its counts apart.
 */
package com.zentalin.glue.transaction;

import static org.junit.Assert.*;

import com.zentalin.glue.biz.control.PosBizProvider;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.dao.PosGenericDao;
import com.zentalin.glue.dao.vo.PosCursorBasedRowSet;
import com.zentalin.glue.dao.vo.PosParameter;
import com.zentalin.glue.dao.vo.PosRowSet;
import com.zentalin.glue.test.GlueTestDatabase;
import com.zentalin.glue.test.GlueWebServer;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.sql.DataSource;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** Per-thread and lazy (end of request) transactions over the beans of applicationContext.xml. */
public class PosTransactionTest {

    /**
     * Fetched once in setUp, after the database is loaded, and shared by every test.
     */
    static PosGenericDao dao;

    @BeforeClass
    public static void setUp() throws Exception {
        GlueTestDatabase.load();
        // Dropping first lets the class run again on a database that kept the table. ID is the
        // primary key, so every id used in this class must be unique.
        GlueTestDatabase.execute("DROP TABLE IF EXISTS DAO_T_LAZY; CREATE TABLE DAO_T_LAZY (ID VARCHAR(20) PRIMARY KEY, NAME VARCHAR(20))");
        dao = (PosGenericDao) PosContext.getBeanFactory().getBeanObject("dao");
    }

    /** Rows whose id starts with prefix, counted on a connection of its own (committed rows only). */
    static int committed(String prefix) throws Exception {
        Connection con = GlueTestDatabase.connect();
        try {
            // The prefix is pasted into the SQL, so callers pass only literal prefixes. A trailing
            // % makes "tx-a" match that id and any id that starts with it.
            ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM DAO_T_LAZY WHERE ID LIKE '" + prefix + "%'");
            rs.next();
            // COUNT(*) yields exactly one row, so the result of next() is not checked.
            return rs.getInt(1);
        } finally {
            // The connection is closed even when the query throws, so repeated polling leaves no
            // connections open.
            con.close();
        }
    }

    /** The filter commits after the page has been sent, so the count is read until it shows (5 s at most). */
    static int committedAfterRequest(String prefix) throws Exception {
        int n = committed(prefix);
        // Reads again only while the count is still 0, at most 50 more times 100 ms apart. A count
        // that never appears comes back as 0, so the caller's assert fails showing the real
        // number.
        for (int i = 0; n == 0 && i < 50; i++) {
            Thread.sleep(100);
            n = committed(prefix);
        }
        return n;
    }

    /**
     * Fills the two value parameters of daot.lazyInsert: index 0 is the id and index 1 is a fixed
     * name.
     */
    static PosParameter row(String id) {
        PosParameter p = new PosParameter();
        p.setValueParamter(0, id);
        p.setValueParamter(1, "n");
        return p;
    }

    @Test
    public void transactionManagerCommitsAndRollsBack() throws Exception {
        PosTransactionManager tm = (PosTransactionManager) PosContext.getBeanFactory().getBeanObject("transactionManager");
        tm.startTransaction();
        try {
            dao.insert("daot.lazyInsert", row("tx-a"));
            // A count of 0 while the transaction is open shows the dao insert joined the manager's
            // transaction instead of committing on its own.
            assertEquals(0, committed("tx-a"));
            // Run through the dao, the query uses the transaction's connection, so it reports that
            // transaction's isolation level.
            assertEquals("read committed", dao.findByQueryStatement("SHOW transaction_isolation").next().getAttribute("transaction_isolation"));
        } finally {
            tm.rollback();
            // Clearing the status in finally, after rollback or commit, leaves the thread with no
            // transaction for the next test.
            tm.clearTransactionStatus();
        }
        assertEquals(0, committed("tx-a"));
        tm.startTransaction();
        try {
            dao.insert("daot.lazyInsert", row("tx-b"));
            tm.commit();
        } finally {
            tm.clearTransactionStatus();
        }
        // After commit, the separate connection sees exactly one tx-b row.
        assertEquals(1, committed("tx-b"));
    }

    @Test
    public void definitionSettingsGivenByNameReachTheDatabase() throws Exception {
        PosDefaultTransactionDefinition definition = new PosDefaultTransactionDefinition();
        definition.setIsolationLevelName("ISOLATION_SERIALIZABLE");
        definition.setPropagationBehaviorName("PROPAGATION_REQUIRES_NEW");
        definition.setReadOnly(true);
        // A new manager over the dataSource bean, so the serializable read-only definition affects
        // only this instance and not the shared transactionManager.
        PosDataSourceTransactionManager tm = new PosDataSourceTransactionManager(
                (DataSource) PosContext.getBeanFactory().getBeanObject("dataSource"));
        tm.setTransactionDefinition(definition);
        tm.startTransaction();
        try {
            // The dao reporting serializable shows that it ran on the connection this hand-built
            // manager opened, with the definition's level applied.
            assertEquals("serializable", dao.findByQueryStatement("SHOW transaction_isolation").next().getAttribute("transaction_isolation"));
        } finally {
            tm.rollback();
            tm.clearTransactionStatus();
        }
        try {
            // The same setter accepted "ISOLATION_SERIALIZABLE" above, so only the bare level name
            // is refused here.
            definition.setIsolationLevelName("SERIALIZABLE");
            fail("a name without the ISOLATION prefix is refused");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void requestCommitsTheLazyTransactionAtItsEnd() throws Exception {
        // PREFIX=web-%25 reaches the service as "web-%", because %25 is the URL encoding of '%'.
        String page = GlueWebServer.get("/service.do?ServiceName=dao-lazy-service&ID=web-1&NAME=a&PREFIX=web-%25");
        assertTrue(page, page.contains("Service succeeded"));
        // The filter commits only after the page has been sent, so the count is polled instead of
        // read once.
        assertEquals(1, committedAfterRequest("web-1"));
    }

    @Test
    public void requestRollsBackTheLazyTransactionWhenTheServiceFailed() throws Exception {
        String page = GlueWebServer.get("/service.do?ServiceName=dao-lazy-fail-service&ID=web-2&NAME=a");
        assertTrue(page, page.contains("Service failed"));
        // A single read is enough here: the row must never appear, and polling would only add
        // delay.
        assertEquals(0, committed("web-2"));
        // the thread of that request starts its next lazy transaction afresh
        page = GlueWebServer.get("/service.do?ServiceName=dao-lazy-service&ID=web-3&NAME=a&PREFIX=web-3%25");
        // web-3 commits while web-2 stays at 0, which shows the rolled-back insert was not carried
        // into the next request's transaction.
        assertEquals(1, committedAfterRequest("web-3"));
        assertEquals(0, committed("web-2"));
    }

    /** dao-lazy-service inserting id and reading prefix, run as a page inside the filter runs it. */
    static PosContext runLazyService(ServletRequest req, String id, String prefix) {
        // ID and NAME are given as one-element String arrays, the way request parameters arrive,
        // while PREFIX is a plain String. The context is stored on the request under "PosContext"
        // before the service runs.
        PosContext c = new PosContext();
        c.put("ServiceName", "dao-lazy-service");
        c.put("ID", new String[] {id});
        c.put("NAME", new String[] {"a"});
        c.put("PREFIX", prefix);
        req.setAttribute("PosContext", c);
        PosBizProvider.getController().doAction(c);
        return c;
    }

    @Test
    public void filterClosesTheCursorRowSetsOfTheRequestBeforeCommitting() throws Exception {
        final MockHttpServletRequest request = new MockHttpServletRequest();
        // One-element arrays let the anonymous chain, which can only use final locals, hand its
        // results back to the test.
        final PosContext[] ctx = new PosContext[1];
        final PosCursorBasedRowSet[] rows = new PosCursorBasedRowSet[1];
        new PosReleaseLazyTransactionFilter().doFilter(request, new MockHttpServletResponse(), new FilterChain() {
            public void doFilter(ServletRequest req, ServletResponse res) throws IOException {
                PosContext c = runLazyService(req, "cur-1", "cur-%");
                rows[0] = (PosCursorBasedRowSet) c.get("rows");
                // Inside the chain the cursor still has the inserted row, so the false read after
                // the filter returns comes from closing, not from an empty result.
                assertTrue(rows[0].hasNext());
                ctx[0] = c;
            }
        });
        assertFalse("closed by the filter", rows[0].hasNext());
        // No polling is needed here, because the filter runs in this thread and has committed by
        // the time doFilter returns.
        assertEquals(1, committed("cur-1"));
    }

    @Test
    public void chainThatThrowsRollsBackAndClearsTheLazyTransaction() throws Exception {
        try {
            new PosReleaseLazyTransactionFilter().doFilter(new MockHttpServletRequest(), new MockHttpServletResponse(), new FilterChain() {
                public void doFilter(ServletRequest req, ServletResponse res) throws IOException {
                    runLazyService(req, "thr-1", "thr-%");
                    // Throwing after the service ran leaves the filter holding an open transaction
                    // that contains the thr-1 insert.
                    throw new IOException("page failed");
                }
            });
            fail();
        } catch (IOException expected) {
        }
        // The holder is empty once the filter returns, so the thread's next lazy transaction
        // starts afresh.
        assertNull(PosLazyTransactionHolder.get());
        assertEquals(0, committed("thr-1"));
    }

    @Test
    public void hugeDataDaoReadsRowsThroughACursor() throws Exception {
        // The three rows are inserted directly, before the transaction starts, for the cursor to
        // read.
        GlueTestDatabase.execute("INSERT INTO DAO_T_LAZY VALUES ('huge-1','a'),('huge-2','b'),('huge-3','c')");
        PosTransactionManager tm = (PosTransactionManager) PosContext.getBeanFactory().getBeanObject("transactionManager");
        tm.startTransaction();
        try {
            PosGenericDao huge = (PosGenericDao) PosContext.getBeanFactory().getBeanObject("hugeDataDao");
            PosParameter p = new PosParameter();
            p.setWhereClauseParameter(0, "huge-%");
            PosRowSet rs = huge.find("daot.lazyByPrefix", p);
            // hugeDataDao returns a cursor-backed row set instead of one loaded in full.
            assertTrue(rs instanceof PosCursorBasedRowSet);
            assertEquals("huge-1", rs.next().getAttribute("ID"));
            // The counts follow the cursor's position: after one next(), count() gives 1, and
            // getAllRow() returns the 2 rows still ahead of the 3 inserted.
            assertEquals(1, rs.count());
            assertEquals(2, rs.getAllRow().length);
            PosContext ctx = new PosContext();
            ctx.setRowSet("rows", rs);
            // clearCursorBasedRowset closes the cursor row sets held by the context, so the same
            // rs object stops reporting rows.
            ctx.clearCursorBasedRowset();
            assertFalse(rs.hasNext());
        } finally {
            // The transaction is committed in finally, so it ends even when an assert fails.
            tm.commit();
            tm.clearTransactionStatus();
        }
    }
}
