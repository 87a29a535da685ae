/*
 * Stand-in for the MES middleware's TC sender. initialize(cfg) reads the config file (format in
 * loopback.LoopbackTransport: "<interface id>.tc = host:port"); sendTC delivers the TC text over a
 * loopback TCP socket to the receiver listening there. Returns 0 when delivered, -1 for an
 * interface id the config does not name, other negatives for failures (-4 unreadable config).
 */
package com.valtavik.tifosi.send;

import java.util.Properties;

import loopback.LoopbackTransport;

public class TCSendExternal {

    private Properties config;

    public int initialize(String cfg) {
        config = LoopbackTransport.load(cfg);
        return config == null ? -4 : 0;
    }

    public int sendTC(String ifd, String tc, int option) {
        if (config == null) return -4;
        return LoopbackTransport.sendTC(config, ifd, tc);
    }
}
