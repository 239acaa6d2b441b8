/*
 * Receives each notified value of a characteristic as its bytes.
 */
package com.zendatro.bleutil.intf;

public interface CharacteristicNotificationCallback {
	void result(byte[] value);
}
