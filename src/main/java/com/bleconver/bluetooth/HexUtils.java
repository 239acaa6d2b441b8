/*
 * Turns bytes into hex text; masking each nibble with 0xf keeps negative bytes correct, so -1
 * gives "ff".
 */
package com.bleconver.bluetooth;

public class HexUtils {

	// Two lower-case hex digits a byte.
	public static String bytesToHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}
}
