/*
 * Stand-in for the MES middleware's file receiver. initialize(cfg) watches every
 * "<interface id>.file = directory" of the config file (format in loopback.LoopbackTransport) on
 * non-daemon threads; each file arriving there is moved into <directory>/received/ and the
 * registered listener's onData(interface id, absolute local path, 0) is called. Returns 0, or -4
 * when the config cannot be read.
 */
package com.valtavik.tifosi.receive;

import com.valtavik.tifosi.common.IAdapterDataListener;

import loopback.LoopbackTransport;

public class FileReceiveExternal {

    private IAdapterDataListener listener;

    public int registerDataListener(IAdapterDataListener listener) {
        this.listener = listener;
        return 0;
    }

    public int initialize(String cfg) {
        return LoopbackTransport.listen(LoopbackTransport.load(cfg), true, new LoopbackTransport.Listener() {
            public int onData(String ifd, String data, int returnCode) {
                return listener.onData(ifd, data, returnCode);
            }
        });
    }
}
