/*
 * Runs the dao bean against PostgreSQL tables created once per class. DAO_T_ITEM is refilled with
 * six rows before every test, and the audit and LOB tables are emptied by the tests that use them.
 * Queries named by id (daot.*) take positional where values or named parameters, plus optional
 * extra where text and order-by text. Their row sets are joined into ID strings by the ids helper.
 * Tests that change a dao setting (audit option, batch limit, column cache) restore it in finally,
 * because every test shares the same bean.
 */
package com.zentalin.glue.dao;

import static org.junit.Assert.*;

import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.dao.vo.PosAuditAttributes;
import com.zentalin.glue.dao.vo.PosColumnDef;
import com.zentalin.glue.dao.vo.PosPageSet;
import com.zentalin.glue.dao.vo.PosParameter;
import com.zentalin.glue.dao.vo.PosRow;
import com.zentalin.glue.dao.vo.PosRowSet;
import com.zentalin.glue.test.GlueTestDatabase;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The DAO as applicationContext.xml wires it, over the query files, on PostgreSQL. */
public class PosJdbcDaoTest {

    /**
     * Set once in the class setup; a setting changed on this bean affects every later test until
     * it is restored.
     */
    static PosJdbcDao dao;

    @BeforeClass
    public static void setUpClass() throws Exception {
        GlueTestDatabase.load();
        GlueTestDatabase.execute("DROP TABLE IF EXISTS DAO_T_ITEM; CREATE TABLE DAO_T_ITEM (ID INTEGER PRIMARY KEY, NAME VARCHAR(20), QTY INTEGER);"
                + "DROP TABLE IF EXISTS DAO_T_AUDIT; CREATE TABLE DAO_T_AUDIT (ID INTEGER PRIMARY KEY, NAME VARCHAR(20),"
                + " CREATED_OBJECT_TYPE VARCHAR(1), CREATED_OBJECT_ID VARCHAR(22), CREATED_PROGRAM_ID VARCHAR(22), CREATION_TIMESTAMP TIMESTAMP,"
                + " LAST_UPDATED_OBJECT_TYPE VARCHAR(1), LAST_UPDATED_OBJECT_ID VARCHAR(22), LAST_UPDATE_PROGRAM_ID VARCHAR(22), LAST_UPDATE_TIMESTAMP TIMESTAMP);"
                + "DROP TABLE IF EXISTS DAO_T_LOB; CREATE TABLE DAO_T_LOB (ID INTEGER PRIMARY KEY, DATA BYTEA, NOTE TEXT)");
        dao = (PosJdbcDao) PosContext.getBeanFactory().getBeanObject("dao");
    }

    @Before
    public void fillItems() throws Exception {
        // QTY is ten times the ID, from apple to fig. Refilling before each test undoes the
        // inserts, updates and deletes of the test before.
        GlueTestDatabase.execute("DELETE FROM DAO_T_ITEM; INSERT INTO DAO_T_ITEM VALUES (1,'apple',10),(2,'banana',20),(3,'cherry',30),"
                + "(4,'date',40),(5,'elder',50),(6,'fig',60)");
    }

    /**
     * Consumes the row set, so it can be joined only once.
     */
    static String ids(PosRowSet rs) {
        StringBuffer sb = new StringBuffer();
        while (rs.hasNext()) {
            sb.append(sb.length() == 0 ? "" : ",").append(rs.next().getAttribute("ID"));
        }
        return sb.toString();
    }

    /**
     * Puts each value at its own index, so index 0 binds the query's first ?.
     */
    static PosParameter where(Object[] values) {
        PosParameter p = new PosParameter();
        for (int i = 0; i < values.length; i++) p.setWhereClauseParameter(i, values[i]);
        return p;
    }

    @Test
    public void findsByQueryIdWithPositionalParametersExtraWhereAndOrderBy() {
        PosParameter p = where(new Object[] {new Integer(30), "elder"});
        // daot.byQty keeps QTY of at least the first value, so 30 leaves IDs 3 to 6. The extra
        // where then drops elder (5), and QTY DESC gives 6,4,3.
        assertEquals("6,4,3", ids(dao.find("daot.byQty", "NAME <> ?", "QTY DESC", p)));
        assertEquals("4,5,6", ids(dao.find("daot.byQty", null, "ID", where(new Object[] {new Integer(40)}))));
    }

    @Test
    public void daoFactoryGivesADaoOverTheGlueDatabaseSettings() {
        // 50 leaves IDs 5 and 6.
        PosGenericDao factoryDao = new PosJdbcDaoFactory().getDao("dao");
        assertEquals("5,6", ids(factoryDao.find("daot.byQty", null, "ID", where(new Object[] {new Integer(50)}))));
    }

    @Test
    public void findsByQueryIdWithNamedParameters() {
        PosParameter p = new PosParameter();
        p.setNamedParamter("NAME", "%e%");
        p.setNamedParamter("QTY", new Integer(30));
        // %e% matches apple, cherry, date and elder, and QTY 30 excludes apple with its 10.
        assertEquals("3,4,5", ids(dao.find("daot.byName", null, "ID", p)));
        // order by alone must reach a named query as well
        assertEquals("5,4,3", ids(dao.find("daot.byName", null, "ID DESC", p)));
        // :QTY / 10 + 1 is 30 / 10 + 1 = 4, so ID > 4 leaves only 5 of 3, 4 and 5.
        assertEquals("5", ids(dao.find("daot.byName", "ID > :QTY / 10 + 1", null, p)));
        assertEquals(3, dao.find("daot.byName", p).count());
    }

    @Test
    public void dynamicWhereKeepsOnlyClausesWithValues() {
        // fixed QTY >= ?, then one slot per clause: NAME, ID | QTY <
        assertEquals("5,3", ids(dao.find("daot.dynamic", where(new Object[] {"20", "elder", "3", ""}))));
        // Only the fixed bound 20 and QTY < 40 stay, which gives IDs 2 and 3, listed in descending
        // order.
        assertEquals("3,2", ids(dao.find("daot.dynamic", where(new Object[] {"20", null, "", "40"}))));
        assertEquals("6,5,4", ids(dao.find("daot.dynamic", null, null, where(new Object[] {"40", "", "", null}))));
        PosParameter named = new PosParameter();
        named.setNamedParamter("MINQTY", new Integer(20));
        named.setNamedParamter("ID", new Integer(1));
        // Row 1 has QTY 10, below MINQTY 20, so nothing matches; adding NAME changes the result to
        // row 6.
        assertEquals("", ids(dao.find("daot.dynamicNamed", named)));
        named.setNamedParamter("NAME", "fig");
        assertEquals("6", ids(dao.find("daot.dynamicNamed", named)));
    }

    @Test
    public void findsByQueryStatement() {
        // BETWEEN includes both bounds, so 20 and 30 give IDs 2 and 3, ordered by the order-by
        // argument because the text has no ORDER BY.
        assertEquals("2,3", ids(dao.findByQueryStatement("SELECT ID FROM DAO_T_ITEM WHERE QTY BETWEEN ? AND ?", null, "ID",
                where(new Object[] {new Integer(20), new Integer(30)}))));
        PosParameter p = new PosParameter();
        p.setNamedParamter("N", "fig");
        assertEquals("6", ids(dao.findByQueryStatement("SELECT ID FROM DAO_T_ITEM WHERE NAME = :N", p, true)));
    }

    @Test
    public void pagesGiveTheirRowsAndTheTotalCount() {
        // QTY of at least 20 leaves five rows, IDs 2 to 6. The page holds the third and fourth of
        // them, IDs 4 and 5, while the total counts all five.
        PosPageSet page = (PosPageSet) dao.findForNavigationPage("daot.byQty", null, "ID", where(new Object[] {new Integer(20)}), 2, 2);
        assertEquals("4,5", ids(page));
        assertEquals(5, page.getTotalRowCount());
        assertEquals(2, page.getCurrentPage());
        // Of the six rows, 5 and 6 come back and the total is six.
        page = (PosPageSet) dao.findForNavigationPageByQuery("SELECT ID FROM DAO_T_ITEM ORDER BY ID", 4, 2);
        assertEquals("5,6", ids(page));
        assertEquals(6, page.getTotalRowCount());
    }

    @Test
    public void insertsUpdatesAndDeletesByQueryIdAndByStatement() {
        PosParameter ins = new PosParameter();
        // Value parameters fill the insert's slots in order: ID, NAME, QTY.
        ins.setValueParamter(0, new Integer(7));
        ins.setValueParamter(1, "grape");
        ins.setValueParamter(2, new Integer(70));
        assertEquals(1, dao.insert("daot.insert", ins));
        // Where parameters fill every ? of the update, the SET value included, so row 7 gets QTY
        // 77.
        assertEquals(1, dao.update("daot.update", where(new Object[] {new Integer(77), new Integer(7)})));
        // Rows 6 and 7 are above 5 and each gain 1, so row 7 now has 78, which the next find
        // checks.
        assertEquals(2, dao.updateByQueryStatement("UPDATE DAO_T_ITEM SET QTY = QTY + 1 WHERE ID > ?", where(new Object[] {new Integer(5)})));
        assertEquals("7", ids(dao.findByQueryStatement("SELECT ID FROM DAO_T_ITEM WHERE QTY = 78")));
        PosParameter del = new PosParameter();
        del.setNamedParamter("ID", new Integer(7));
        assertEquals(1, dao.delete("daot.deleteNamed", del));
        assertEquals(1, dao.deleteByQueryStatement("DELETE FROM DAO_T_ITEM WHERE ID = ?", where(new Object[] {new Integer(6)})));
        PosParameter named = new PosParameter();
        named.setNamedParamter("I", new Integer(8));
        named.setNamedParamter("N", "kiwi");
        assertEquals(1, dao.insertByQueryStatement("INSERT INTO DAO_T_ITEM (ID, NAME) VALUES (:I, :N)", named, true));
        // Rows 6 and 7 are deleted and row 8 is added with only ID and NAME, so its QTY is null.
        assertEquals("1,2,3,4,5,8", ids(dao.findByQueryStatement("SELECT ID FROM DAO_T_ITEM ORDER BY ID")));
    }

    @Test
    public void auditValuesAreBoundWhereTheStatementsExpectThem() throws Exception {
        GlueTestDatabase.execute("DELETE FROM DAO_T_AUDIT");
        // Audit values are bound only while this option is on. It is turned off in finally because
        // the bean is shared.
        dao.setAuditAttributeOption(true);
        try {
            // the program's default audit values: object type, object id, program id, time (twice on insert)
            PosParameter ins = new PosParameter(new PosAuditAttributes("W", "user1", "dao-service"));
            ins.setValueParamter(0, new Integer(1));
            ins.setValueParamter(1, "first");
            assertEquals(1, dao.insert("daot.auditInsert", ins));
            // custom audit values named by glue properties audit.insert.key / audit.update.key, read from the context
            PosContext ctx = new PosContext();
            ctx.put("USER", "user2");
            ctx.put("PGM", "batch");
            ctx.put("NOW", new Timestamp(0));
            // The update keys read USER, USER, PGM and NOW from the context, giving user2, user2,
            // batch and the zero timestamp. Replacing index 0 with B sets the object type, as the
            // LAST_UPDATED columns checked below show.
            PosAuditAttributes custom = new PosAuditAttributes("USER,PGM".split(","), "USER,USER,PGM,NOW".split(","), ctx);
            custom.getUpdateAuditValue().set(0, "B");
            PosParameter upd = new PosParameter(custom);
            upd.setWhereClauseParameter(0, "second");
            upd.setWhereClauseParameter(1, new Integer(1));
            assertEquals(1, dao.update("daot.auditUpdate", upd));
        } finally {
            dao.setAuditAttributeOption(false);
        }
        // The CREATED columns keep the insert's default values, while the LAST_UPDATED ones come
        // from the custom values.
        PosRow row = dao.findByQueryStatement("SELECT * FROM DAO_T_AUDIT").next();
        assertEquals("second", row.getAttribute("NAME"));
        assertEquals("W", row.getAttribute("CREATED_OBJECT_TYPE"));
        assertEquals("user1", row.getAttribute("CREATED_OBJECT_ID"));
        assertEquals("dao-service", row.getAttribute("CREATED_PROGRAM_ID"));
        assertEquals("B", row.getAttribute("LAST_UPDATED_OBJECT_TYPE"));
        assertEquals("user2", row.getAttribute("LAST_UPDATED_OBJECT_ID"));
        assertEquals("batch", row.getAttribute("LAST_UPDATE_PROGRAM_ID"));
        assertEquals(new Timestamp(0), row.getAttribute("LAST_UPDATE_TIMESTAMP"));
    }

    @Test
    public void lobValuesGoThroughTheLobPath() throws Exception {
        GlueTestDatabase.execute("DELETE FROM DAO_T_LOB");
        // A 40000-character text goes in with a byte array; the check reads back the bytes and the
        // text's length.
        char[] longText = new char[40000];
        Arrays.fill(longText, 'x');
        PosParameter p = new PosParameter();
        p.setValueParamter(0, new Integer(1));
        p.setValueParamter(1, new byte[] {1, 2, 3});
        p.setValueParamter(2, new String(longText));
        assertEquals(1, dao.insert("daot.lob", p));
        PosRow row = dao.findByQueryStatement("SELECT DATA, LENGTH(NOTE) AS LEN FROM DAO_T_LOB").next();
        assertTrue(Arrays.equals(new byte[] {1, 2, 3}, (byte[]) row.getAttribute("DATA")));
        assertEquals(40000, ((Number) row.getAttribute("LEN")).intValue());

        // a stream that has only part of its bytes ready at once is stored whole
        p = new PosParameter();
        p.setValueParamter(0, new Integer(2));
        // SequenceInputStream reads only from its current stream, so a single read returns the
        // first stream's one byte before moving on to the second.
        p.setValueParamter(1, new SequenceInputStream(new ByteArrayInputStream(new byte[] {4}), new ByteArrayInputStream(new byte[] {5, 6})));
        p.setValueParamter(2, "n");
        assertEquals(1, dao.insert("daot.lob", p));
        row = dao.findByQueryStatement("SELECT DATA FROM DAO_T_LOB WHERE ID = 2").next();
        assertTrue(Arrays.equals(new byte[] {4, 5, 6}, (byte[]) row.getAttribute("DATA")));
    }

    @Test
    public void batchUpdateRunsInChunksOfTheLimit() {
        PosParameter[] batch = new PosParameter[5];
        for (int i = 0; i < batch.length; i++) {
            batch[i] = new PosParameter();
            batch[i].setValueParamter(0, new Integer(10 + i));
            batch[i].setValueParamter(1, "b" + i);
            batch[i].setValueParamter(2, new Integer(i));
        }
        int limit = dao.getBatchUpdateLimit();
        // With limit 2 the five inserts run as chunks of 2, 2 and 1, yet one count per parameter
        // comes back.
        dao.setBatchUpdateLimit(2);
        try {
            int[] counts = dao.batchUpdate("daot.insert", batch);
            assertEquals(5, counts.length);
        } finally {
            dao.setBatchUpdateLimit(limit);
        }
        assertEquals("10,11,12,13,14", ids(dao.findByQueryStatement("SELECT ID FROM DAO_T_ITEM WHERE NAME LIKE 'b_' ORDER BY ID")));
    }

    @Test
    public void theConnectionThatGivesTheProductNameIsGivenBack() throws Exception {
        final DataSource real = (DataSource) PosContext.getBeanFactory().getBeanObject("dataSource");
        final List<Connection> given = new ArrayList<Connection>();
        // The proxy records every Connection the real data source hands out, so the test can count
        // them and check that they are closed.
        DataSource watched = (DataSource) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {DataSource.class},
                (proxy, method, args) -> {
                    Object result = method.invoke(real, args);
                    if (result instanceof Connection) given.add((Connection) result);
                    return result;
                });
        // Setting the data source alone takes exactly one connection, and the check requires it to
        // be closed again afterwards.
        new PosJdbcDao().setDataSource(watched);
        assertEquals(1, given.size());
        assertTrue(given.get(0).isClosed());
    }

    @Test
    public void sequenceCallableStatementAndConnection() throws Exception {
        // Two calls give consecutive values, the second as a string.
        long first = dao.getSequence().getNextLongValue("SQ_GLUE_SCH_FI_TIG_HIS");
        assertEquals(String.valueOf(first + 1), dao.getSequence().getNextStringValue("SQ_GLUE_SCH_FI_TIG_HIS"));
        assertEquals("PostgreSQL", dao.getDatabaseProductName());

        // The caller owns both the statement and the connection it came from, so both are closed
        // in finally.
        CallableStatement cs = dao.getCallableStatement("daot.call");
        try {
            cs.registerOutParameter(1, Types.VARCHAR);
            cs.setString(2, "glue");
            cs.execute();
            assertEquals("GLUE", cs.getString(1));
        } finally {
            Connection con = cs.getConnection();
            cs.close();
            con.close();
        }
        Connection con = dao.getDBConnection();
        try {
            ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM DAO_T_ITEM");
            rs.next();
            // The six rows come from the refill before each test.
            assertEquals(6, rs.getInt(1));
        } finally {
            con.close();
        }
    }

    @Test
    public void columnDefinitionsComeFromTheColumnManager() {
        dao.setColumnDefCache(true);
        try {
            // A bound of 0 takes every row. PostgreSQL folds unquoted names to lower case, so the
            // first column is id, and NAME's VARCHAR(20) gives display size 20.
            PosColumnDef[] defs = dao.find("daot.byQty", where(new Object[] {new Integer(0)})).getColumnDefs();
            assertEquals(3, defs.length);
            assertEquals("id", defs[0].getName());
            assertEquals(Types.INTEGER, defs[0].getSqlType());
            assertEquals(Types.VARCHAR, defs[1].getSqlType());
            assertEquals(20, defs[1].getDisplaySize());
        } finally {
            dao.setColumnDefCache(false);
        }
    }
}
