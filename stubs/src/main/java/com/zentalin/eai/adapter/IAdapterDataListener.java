/*
 * Stand-in for the u-CUBE EAI adapter's data listener interface: what a receiving EAIHandler
 * calls for each TC (data = the TC text) or file (data = the absolute local path) it receives.
 */
package com.zentalin.eai.adapter;

public interface IAdapterDataListener {
    int onData(String destName, String data, int returnCode);
}
