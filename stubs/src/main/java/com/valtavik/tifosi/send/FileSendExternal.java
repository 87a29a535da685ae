/*
 * Stand-in for the MES middleware's file sender. initialize(cfg) reads the config file (format in
 * loopback.LoopbackTransport: "<interface id>.file = directory"); sendFile copies dir/fileName into
 * the directory of the interface id, where the file receiver picks it up. Returns 0 when copied,
 * -1 for an unknown interface id, -2 for a missing file, other negatives for failures.
 */
package com.valtavik.tifosi.send;

import java.util.Properties;

import loopback.LoopbackTransport;

public class FileSendExternal {

    private Properties config;

    public int initialize(String cfg) {
        config = LoopbackTransport.load(cfg);
        return config == null ? -4 : 0;
    }

    public int sendFile(String ifd, String dir, String fileName) {
        if (config == null) return -4;
        return LoopbackTransport.sendFile(config, ifd, dir, fileName);
    }
}
