/*
 * Asks the system whether the device supports Bluetooth Low Energy, and fetches the adapter
 * through BluetoothManager.
 */
package com.zendatro.bleutil;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

public class Tools {

	public static boolean checkIsBLE(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	// The adapter from BluetoothManager, null where there is none.
	public static BluetoothAdapter getLeAdapter(Context context) {
		// getSystemService can return null, and then null is passed on instead of an adapter.
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		return manager == null ? null : manager.getAdapter();
	}
}
