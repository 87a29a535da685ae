/*
 * Stand-in for the MES middleware's TC receiver. initialize(cfg) listens on every
 * "<interface id>.tc = host:port" endpoint of the config file (format in
 * loopback.LoopbackTransport) on non-daemon threads and calls the registered listener's
 * onData(interface id, TC, 0) for each TC received. Returns 0, or a negative code when the
 * config cannot be read (-4) or an endpoint cannot be opened (-5).
 */
package com.valtavik.tifosi.receive;

import com.valtavik.tifosi.common.IAdapterDataListener;

import loopback.LoopbackTransport;

public class TCReceiveExternal {

    private IAdapterDataListener listener;

    public int registerDataListener(IAdapterDataListener listener) {
        this.listener = listener;
        return 0;
    }

    public int initialize(String cfg) {
        return LoopbackTransport.listen(LoopbackTransport.load(cfg), false, new LoopbackTransport.Listener() {
            public int onData(String ifd, String data, int returnCode) {
                return listener.onData(ifd, data, returnCode);
            }
        });
    }
}
