/*
 * Implements the RC4 stream cipher. The constructor builds the key's permutation once, and encrypt
 * XORs data with a keystream from a copy of it, so running encrypt twice restores the input.
 */
package com.fenleto;

public class RC4 {
	private final byte[] state = new byte[256];

	public RC4(byte[] key) {
		for (int i = 0; i < 256; i++) {
			state[i] = (byte) i;
		}
		for (int i = 0, j = 0; i < 256; i++) {
			// Adding signed bytes does no harm, because the & 0xff keeps the sum modulo 256. An
			// empty key throws ArithmeticException from i % key.length.
			j = (j + state[i] + key[i % key.length]) & 0xff;
			swap(state, i, j);
		}
	}

	// Each call runs the keystream from the start of the key schedule.
	public byte[] encrypt(byte[] data) {
		byte[] s = state.clone();
		byte[] out = new byte[data.length];
		for (int n = 0, i = 0, j = 0; n < data.length; n++) {
			i = (i + 1) & 0xff;
			j = (j + s[i]) & 0xff;
			swap(s, i, j);
			out[n] = (byte) (data[n] ^ s[(s[i] + s[j]) & 0xff]);
		}
		return out;
	}

	private static void swap(byte[] s, int i, int j) {
		byte t = s[i];
		s[i] = s[j];
		s[j] = t;
	}
}
