package com.zendatro.bleutil;

// Placeholder command: the thermometer's own confirm bytes go here.
public class BLEcommend {
	/**
	 * The tests expect connConfirm to write exactly these bytes.
	 */
	public static final byte[] CMD_CONFIRM = {0x01};
}
