/*
 * Receives the signal strength, in dBm, from a successful RSSI read.
 */
package com.zendatro.bleutil.intf;

public interface ReadRemoteRssiCallback {
	void result(int rssi);
}
