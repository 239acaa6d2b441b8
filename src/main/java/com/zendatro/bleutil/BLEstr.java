package com.zendatro.bleutil;

import java.util.UUID;

// Placeholder UUIDs: the thermometer's own service and characteristic UUIDs go here.
public class BLEstr {
	/**
	 * Both use the Bluetooth base UUID, so only the 16-bit part differs.
	 */
	public static final UUID CST_SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	public static final UUID CST_TEMP_CONNECT_CONFIRM_CHAR_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
}
