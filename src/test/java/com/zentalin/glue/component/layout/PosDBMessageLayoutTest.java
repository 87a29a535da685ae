/*
 * Stores one layout as rows of table glue_msg_layout and runs a service that parses a TC with it
 * and builds another TC from a message. The layout reaches the service through a bean reading the
 * table. The setup deletes the layout's old rows and inserts new ones numbered from 1 but in
 * reverse order. The parse only comes out right if the rows are read by their number, not in
 * insertion order.
 */
package com.zentalin.glue.component.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zentalin.glue.PosException;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.msg.MsgTestSupport;
import com.zentalin.glue.msg.PosMESMessageImpl;
import com.zentalin.glue.msg.PosMessage;
import com.zentalin.glue.test.GlueTestDatabase;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 1 with the table layout: bean dbLayout (PosDBMessageLayout) reads glue_msg_layout through masterdao. */
public class PosDBMessageLayoutTest {

    /**
     * Each entry gives type, name, a third value (1 for text fields, 2 for QTY and N, 3 for
     * SEND_DT), length and decimals. ROW's length 2 works as the repeat count of the GE entries
     * after it, so the TC holds CODE and N twice.
     */
    static final Object[][] FIELDS = {
        {"E", "TC_ID", 1, 8, 0}, {"E", "SEND_DT", 3, 12, 0}, {"E", "QTY", 2, 7, 2},
        {"G", "ROW", 1, 2, 0}, {"GE", "CODE", 1, 3, 0}, {"GE", "N", 2, 2, 0}, {"E", "MEMO", 1, 6, 0}};

    @BeforeClass
    public static void layoutRows() throws Exception {
        GlueTestDatabase.load();
        Connection con = GlueTestDatabase.connect();
        try {
            con.createStatement().execute("DELETE FROM glue_msg_layout WHERE msg_layout_id = 'GLDBM001'");
            PreparedStatement ps = con.prepareStatement("INSERT INTO glue_msg_layout VALUES ('GLDBM001', ?, ?, ?, ?, ?, ?, ?)");
            // Inserting backwards means a read in insertion order would come out reversed.
            for (int i = FIELDS.length - 1; i >= 0; i--) {
                ps.setInt(1, i + 1);
                ps.setString(2, (String) FIELDS[i][0]);
                ps.setString(3, (String) FIELDS[i][1]);
                ps.setString(4, "field " + FIELDS[i][1]);
                ps.setInt(5, ((Integer) FIELDS[i][2]).intValue());
                ps.setInt(6, ((Integer) FIELDS[i][3]).intValue());
                ps.setInt(7, ((Integer) FIELDS[i][4]).intValue());
                ps.executeUpdate();
            }
        } finally {
            con.close();
        }
    }

    @Test
    public void parseAndCreateWithTheLayoutOfTheTable() {
        PosContext ctx = new PosContext();
        // The pieces match FIELDS: 8 for TC_ID, 12 for SEND_DT without seconds, and 7 for QTY with
        // 2 decimals, giving 123.45. Two 5-character repeats of CODE and N follow, then 6 for
        // MEMO.
        ctx.put("ReceiveTC", "GLDBM001" + "202612170930" + "0012345" + "AAA01" + "BB 02" + "memo  ");
        PosMessage out = new PosMESMessageImpl();
        out.setTCID("GLDBM001");
        out.setObject("TC_ID", "GLDBM001");
        out.setObject("QTY", new BigDecimal("-1.5"));
        out.setObject("CODE", new ArrayList(Arrays.asList(new String[] {"X", "YYYY"})));
        ctx.put("outMsg", out);
        ctx = MsgTestSupport.run("msgtest-db-layout-service", ctx);
        assertEquals(Timestamp.valueOf("2026-12-17 09:30:00"), ctx.get("SEND_DT"));
        assertEquals(new BigDecimal("123.45"), ctx.get("QTY"));
        assertEquals(Arrays.asList(new String[] {"AAA", "BB"}), ctx.get("CODE"));
        // N1 is the second repeat's N, since indexes count from 0.
        assertEquals(new BigDecimal("2"), ctx.get("N1"));
        assertEquals("memo", ctx.get("MEMO"));
        List created = (List) ((Map) ctx.get("created")).get("GLDBM001");
        // The unset SEND_DT and MEMO become 12 and 6 blanks, and -1.5 with 2 decimals in 7
        // characters is -000150, with the zeros after the sign. Each CODE is left-aligned in 3
        // characters, so YYYY is cut to YYY, and each unset N gives two blanks.
        assertEquals("GLDBM001" + "            " + "-000150" + "X    " + "YYY  " + "      ", created.get(0));
    }

    @Test
    public void aTcidWithoutLayoutRowsFails() {
        PosContext ctx = new PosContext();
        // GLDBM999 has no rows in the table, so no layout is found and the run fails.
        ctx.put("ReceiveTC", "GLDBM999 no layout rows");
        try {
            MsgTestSupport.run("msgtest-db-layout-service", ctx);
            fail("parsed without a layout");
        } catch (PosException expected) {
        }
    }
}
