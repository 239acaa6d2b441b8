/*
 * Receives the bytes of a characteristic after a successful read.
 */
package com.zendatro.bleutil.intf;

public interface ReadCharacteristicCallback {
	void result(byte[] value);
}
