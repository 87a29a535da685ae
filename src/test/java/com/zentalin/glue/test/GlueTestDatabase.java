package com.zentalin.glue.test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

/** Loads the program's schema (glue-schema.sql) into the test database once per test JVM. */
public class GlueTestDatabase {

    private static boolean loaded;

    public static synchronized void load() throws Exception {
        if (loaded) return;
        InputStream in = GlueTestDatabase.class.getClassLoader().getResourceAsStream("glue-schema.sql");
        ByteArrayOutputStream sql = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) sql.write(buf, 0, n);
        in.close();
        execute(sql.toString("UTF-8"));
        loaded = true;
    }

    /** Runs SQL text (one or more statements) on a connection of its own. */
    public static void execute(String sql) throws Exception {
        Connection con = connect();
        try {
            Statement st = con.createStatement();
            st.execute(sql);
            st.close();
        } finally {
            con.close();
        }
    }

    /** The rows of a query, "a,b;c,d". */
    public static String rows(String sql) throws Exception {
        Connection con = connect();
        try {
            ResultSet rs = con.createStatement().executeQuery(sql);
            StringBuilder sb = new StringBuilder();
            while (rs.next()) {
                if (sb.length() > 0) sb.append(';');
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) sb.append(i > 1 ? "," : "").append(rs.getString(i));
            }
            return sb.toString();
        } finally {
            con.close();
        }
    }

    /** A connection to the database the program's settings name (glue.db.* system properties). */
    public static Connection connect() throws Exception {
        Class.forName("org.postgresql.Driver");
        return DriverManager.getConnection(System.getProperty("glue.db.url", "jdbc:postgresql://localhost:5432/test"),
                System.getProperty("glue.db.user", "postgres"), System.getProperty("glue.db.password", ""));
    }
}
