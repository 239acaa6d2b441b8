/*
 * Keeps one int under the key hostNumber in the private preferences file "sharepre". Each
 * getInstance call builds a new wrapper over that same file, so any wrapper reads what another
 * set. apply() saves in the background.
 */
package com.sl.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharepreUtils {
	private static final String HOST_NUMBER = "hostNumber";
	private final SharedPreferences prefs;

	private SharepreUtils(Context context) {
		prefs = context.getSharedPreferences("sharepre", Context.MODE_PRIVATE);
	}

	public static SharepreUtils getInstance(Context context) {
		return new SharepreUtils(context);
	}

	// The account host that answered last: 1 to 3, 1 while none is saved.
	public int getHostNumber() {
		return prefs.getInt(HOST_NUMBER, 1);
	}

	public void setHostNumber(int hostNumber) {
		prefs.edit().putInt(HOST_NUMBER, hostNumber).apply();
	}
}
