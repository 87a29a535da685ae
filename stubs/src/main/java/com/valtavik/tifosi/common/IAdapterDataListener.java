/*
 * Stand-in for the MES middleware's data listener interface: what a TC or file receiver calls
 * for each TC (data = the TC text) or file (data = the absolute local path) it receives.
 */
package com.valtavik.tifosi.common;

public interface IAdapterDataListener {
    int onData(String ifd, String data, int returnCode);
}
