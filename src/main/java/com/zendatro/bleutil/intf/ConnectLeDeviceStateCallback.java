package com.zendatro.bleutil.intf;

public interface ConnectLeDeviceStateCallback {
	// connected, its services discovered
	void connected();

	/**
	 * Also reported after disConnectLe ends the connection.
	 */
	void disconnected();
}
