/*
 * Stand-in for the static EAI sender. It configures itself once from the config file named by
 * the system property "eai.sender.config", else by the glue property "EaiSendConfig" (format in
 * loopback.LoopbackTransport), and delivers like EAIHandler: a TC over loopback TCP, a file by
 * copy. Returns 0 ok, -1 wrong interface id, other negatives for failures.
 */
package com.valtavik.eai.sender;

import com.zentalin.glue.context.PosContext;

import java.util.Properties;

import loopback.LoopbackTransport;

public class PosEAISender {

    private static Properties config;

    private static synchronized Properties config() {
        if (config == null) {
            String cfg = System.getProperty("eai.sender.config", PosContext.getGlueProperty("EaiSendConfig"));
            config = LoopbackTransport.load(cfg);
        }
        return config;
    }

    public static int sendFile(String ifid, String dir, String fileName) {
        Properties cfg = config();
        return cfg == null ? -4 : LoopbackTransport.sendFile(cfg, ifid, dir, fileName);
    }

    public static int sendTC(String ifid, String tc, boolean persistent) {
        Properties cfg = config();
        return cfg == null ? -4 : LoopbackTransport.sendTC(cfg, ifid, tc);
    }
}
