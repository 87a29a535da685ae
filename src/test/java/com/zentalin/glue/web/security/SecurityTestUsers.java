/*
 * Writes test users straight into glue_user and glue_user_menu over plain JDBC and reads single
 * values back. Each public method opens its own connection and closes it in finally. create and
 * the reads make sure the schema is loaded first, while setFailCount relies on an earlier load.
 * Rows are written by numeric user_id but updated and read by user_no.
 */
package com.zentalin.glue.web.security;

import com.bravatro.glue.security.ext.sso.SapSSO;
import com.zentalin.glue.test.GlueTestDatabase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

/** Users of the security tests (user no T5_..., the seeded MES root menu 100), written straight to the tables. */
public class SecurityTestUsers {

    /** (Re)creates the user with the stored passwords as the login compares them: 3DES hex of the upper-cased text, of the temporary one as it is. */
    public static void create(long userId, String userNo, String password, int failCount,
                              String tempPassword, Timestamp tempExpiry, Timestamp endActive) throws Exception {
        GlueTestDatabase.load();
        Connection con = GlueTestDatabase.connect();
        try {
            // Menu links are deleted before the user row, so create can be called again for the
            // same id and start clean.
            update(con, "DELETE FROM glue_user_menu WHERE user_id = ?", new Object[] {userId});
            update(con, "DELETE FROM glue_user WHERE user_id = ?", new Object[] {userId});
            // The order of the values array follows the column list, with start_active_date fixed
            // in the SQL text; a null temporary password is stored as NULL.
            update(con, "INSERT INTO glue_user (user_id, user_no, user_name, encrypted_foundation_password,"
                    + " encrypted_temporary_password, start_active_date, end_active_date, password_fail_cnt,"
                    + " temporary_expiration_date) VALUES (?, ?, ?, ?, ?, TIMESTAMP '2020-01-01 00:00:00', ?, ?, ?)",
                    new Object[] {userId, userNo, "Test " + userNo, SapSSO.encrypt(password.toUpperCase()),
                            tempPassword == null ? null : SapSSO.encrypt(tempPassword), endActive, failCount, tempExpiry});
            // Every test user gets exactly one menu link, to menu 100.
            update(con, "INSERT INTO glue_user_menu (user_id, menu_id) VALUES (?, 100)", new Object[] {userId});
        } finally {
            con.close();
        }
    }

    public static void setFailCount(String userNo, int failCount) throws Exception {
        Connection con = GlueTestDatabase.connect();
        try {
            // A user number with no row changes nothing and raises no error.
            update(con, "UPDATE glue_user SET password_fail_cnt = ? WHERE user_no = ?", new Object[] {failCount, userNo});
        } finally {
            con.close();
        }
    }

    /** A column of the user's row. */
    public static Object column(String userNo, String column) throws Exception {
        // The column name is joined into the SQL text, so it must be a real column of glue_user;
        // only the user number is bound.
        return scalar("SELECT " + column + " FROM glue_user WHERE user_no = ?", userNo);
    }

    public static long loginLogCount(String userNo) throws Exception {
        // COUNT(*) always yields a row, and reading it through Number accepts whichever numeric
        // type the driver returns.
        return ((Number) scalar("SELECT COUNT(*) FROM glue_login_log WHERE user_no = ?", userNo)).longValue();
    }

    private static Object scalar(String sql, String userNo) throws Exception {
        GlueTestDatabase.load();
        Connection con = GlueTestDatabase.connect();
        try {
            PreparedStatement st = con.prepareStatement(sql);
            st.setString(1, userNo);
            ResultSet rs = st.executeQuery();
            // Only the first column of the first row is returned; no matching row gives null.
            return rs.next() ? rs.getObject(1) : null;
        } finally {
            con.close();
        }
    }

    private static void update(Connection con, String sql, Object[] values) throws Exception {
        PreparedStatement st = con.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            // A null value goes through setNull, because setObject has no type to infer from null.
            if (values[i] == null) st.setNull(i + 1, java.sql.Types.NULL);
            else st.setObject(i + 1, values[i]);
        }
        st.executeUpdate();
        // The statement is closed only when the update succeeds; the connection belongs to the
        // caller and is closed there.
        st.close();
    }
}
