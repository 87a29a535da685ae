/*
 * Stand-in for the u-CUBE EAI adapter handler, which both sends and receives depending on its
 * config. initialize(cfg) reads the config file (format in loopback.LoopbackTransport:
 * "<interface id>.tc = host:port", "<interface id>.file = directory"). With a listener registered
 * before initialize, the handler receives: it listens on every .tc endpoint and watches every
 * .file directory of its config on non-daemon threads and calls onData(interface id, TC or local
 * path, 0). sendTC / sendFile deliver to the endpoint of the interface id over loopback.
 * Return codes: 0 ok, -1 wrong interface id, -2 file to send missing, -3 delivery failed,
 * -4 config unreadable, -5 an endpoint cannot be opened.
 */
package com.zentalin.eai.adapter;

import java.util.Properties;

import loopback.LoopbackTransport;

public class EAIHandler {

    private IAdapterDataListener listener;
    private Properties config;

    public int registerDataListener(IAdapterDataListener listener) {
        this.listener = listener;
        return 0;
    }

    public int initialize(String cfg) {
        config = LoopbackTransport.load(cfg);
        if (config == null) return -4;
        if (listener == null) return 0;
        LoopbackTransport.Listener l = new LoopbackTransport.Listener() {
            public int onData(String ifd, String data, int returnCode) {
                return listener.onData(ifd, data, returnCode);
            }
        };
        int rc = LoopbackTransport.listen(config, false, l);
        return rc != 0 ? rc : LoopbackTransport.listen(config, true, l);
    }

    public int sendTC(String ifd, String tc, int option) {
        if (config == null) return -4;
        return LoopbackTransport.sendTC(config, ifd, tc);
    }

    public int sendFile(String ifd, String dir, String fileName) {
        if (config == null) return -4;
        return LoopbackTransport.sendFile(config, ifd, dir, fileName);
    }
}
