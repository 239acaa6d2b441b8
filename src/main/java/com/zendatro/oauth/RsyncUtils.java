package com.zendatro.oauth;

import com.bleconver.bluetooth.HexUtils;

public class RsyncUtils {

	// The bytes as a hex string.
	public static String stringToByteArray(byte[] bytes) {
		// Two lower-case hex digits per byte, so {10, -1} gives "0aff".
		return HexUtils.bytesToHexString(bytes);
	}
}
