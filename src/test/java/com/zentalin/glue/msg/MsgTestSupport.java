package com.zentalin.glue.msg;

import com.zentalin.glue.biz.control.PosBizProvider;
import com.zentalin.glue.context.PosContext;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;

/** Messaging tests: free endpoints for the stand-in configs, sample messages, service runs. */
public class MsgTestSupport {

    /** The program's receive endpoint settings used by messaging/*.properties. */
    public static final String MES_PORT = "glue.mes.tc.port";
    public static final String MES_DIR = "glue.mes.file.dir";
    public static final String UCUBE_PORT = "glue.ucube.tc.port";

    private static boolean configPathSet;

    public static int freePort() throws Exception {
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    public static File tempDir(String name) throws Exception {
        File dir = File.createTempFile("glue-msg-" + name, "");
        dir.delete();
        dir.mkdirs();
        return dir;
    }

    /** A fresh free port and folder for the program's own receive endpoint. */
    public static void freshMesEndpoint() throws Exception {
        System.setProperty(MES_PORT, String.valueOf(freePort()));
        System.setProperty(MES_DIR, tempDir("mes").getPath());
    }

    /** File messages go under CONFIG_PATH: a folder under target/ when nobody has set it. */
    public static void useConfigPath() {
        if (PosContext.getConfigPath() == null) {
            System.setProperty("CONFIG_PATH", new File("target/messaging-config").getAbsolutePath());
            configPathSet = true;
        }
    }

    public static void clearSettings() {
        System.clearProperty(MES_PORT);
        System.clearProperty(MES_DIR);
        System.clearProperty(UCUBE_PORT);
        if (configPathSet) System.clearProperty("CONFIG_PATH");
        configPathSet = false;
    }

    /** A GLMSG001 message to send to interfaceId, told apart by memo. */
    public static PosMessage glmsg(String interfaceId, String memo) {
        PosMessage m = new PosMESMessageImpl();
        m.setTCID("GLMSG001");
        m.setObject("TC_ID", "GLMSG001");
        m.setObject("SEND_DT", Timestamp.valueOf("2026-12-17 09:30:15"));
        m.setObject("SEQ_NO", new BigDecimal("42"));
        m.setObject("IF_ID", interfaceId);
        m.setObject("QTY", new BigDecimal("12.3456"));
        m.setObject("CODE", new ArrayList(Arrays.asList(new String[] {"AB12", "CD345"})));
        m.setObject("AMT0", new BigDecimal("10.5"));
        m.setObject("MEMO", memo);
        m.setObject("DAY", Timestamp.valueOf("2026-12-31 00:00:00"));
        return m;
    }

    /** A GLFIL001 line (one line of a message file). */
    public static PosMessage glfil(String memo, String qty) {
        PosMessage m = new PosMESMessageImpl();
        m.setTCID("GLFIL001");
        m.setObject("TC_ID", "GLFIL001");
        m.setObject("IF_ID", "TEST-0001-01");
        m.setObject("MEMO", memo);
        m.setObject("QTY", new BigDecimal(qty));
        return m;
    }

    public static PosContext run(String service, PosContext ctx) {
        ctx.put("ServiceName", service);
        return PosBizProvider.getController().doAction(ctx);
    }

    public static File writeFile(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes());
        out.close();
        return f;
    }
}
