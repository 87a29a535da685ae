package com.zentalin.glue.dao;

import static org.junit.Assert.*;

import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.dao.vo.PosRowSet;
import com.zentalin.glue.test.GlueTestDatabase;

import org.junit.BeforeClass;
import org.junit.Test;

/** The DAO as applicationContext.xml wires it, over the query files, on PostgreSQL. */
public class PosJdbcDaoTest {

    static PosGenericDao dao;

    @BeforeClass
    public static void setUp() throws Exception {
        GlueTestDatabase.load();
        dao = (PosGenericDao) PosContext.getBeanFactory().getBeanObject("dao");
    }

    @Test
    public void runsANamedQueryOfTheProgramsQueryFiles() {
        PosRowSet rs = dao.find("dao.now");
        assertEquals(1, rs.count());
        assertNotNull(rs.next().getAttribute("NOW"));
    }
}
