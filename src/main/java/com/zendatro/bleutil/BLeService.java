/*
 * Runs as a bound Android service that a client in the same process reaches through
 * LocalBinder.getService. initialize fetches the adapter, and connect then opens the GATT link.
 * The single mGattCallback turns system events into the caller's interface callbacks: a connection
 * starts service discovery, and only a successful discovery reports connected. Each read,
 * notification and RSSI job stores its callback in a field before starting its request, so one
 * callback of each kind is active and a newer call replaces it.
 */
package com.zendatro.bleutil;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.zendatro.bleutil.intf.CharacteristicNotificationCallback;
import com.zendatro.bleutil.intf.ConnectLeDeviceStateCallback;
import com.zendatro.bleutil.intf.ReadCharacteristicCallback;
import com.zendatro.bleutil.intf.ReadRemoteRssiCallback;

import java.util.UUID;

/**
 * Holds the GATT connection to one thermometer. Calls before a connection, or for a service or
 * characteristic that the device lacks, do nothing.
 */
public class BLeService extends Service {
	/**
	 * The standard Client Characteristic Configuration descriptor; writing it tells the device
	 * whether to send notifications.
	 */
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private final IBinder mBinder = new LocalBinder();
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	private ConnectLeDeviceStateCallback mConnectStateCB;
	private ReadCharacteristicCallback mReadCB;
	private CharacteristicNotificationCallback mNotifyCB;
	private ReadRemoteRssiCallback mRssiCB;

	public class LocalBinder extends Binder {
		public BLeService getService() {
			return BLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Must run before connect, which returns quietly while the adapter is null. False here means
	 * no Bluetooth adapter was found.
	 */
	public boolean initialize() {
		mBluetoothAdapter = Tools.getLeAdapter(this);
		return mBluetoothAdapter != null;
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// connected is held back until discovery succeeds, so the getService lookups in the
			// write, read and notify methods can find the device's characteristics.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED && mConnectStateCB != null) {
				mConnectStateCB.disconnected();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// A failed discovery leaves the caller with no connected call at all.
			if (status == BluetoothGatt.GATT_SUCCESS && mConnectStateCB != null) {
				mConnectStateCB.connected();
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS && mReadCB != null) {
				mReadCB.result(characteristic.getValue());
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			if (mNotifyCB != null) {
				mNotifyCB.result(characteristic.getValue());
			}
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS && mRssiCB != null) {
				mRssiCB.result(rssi);
			}
		}
	};

	public void connect(String address, ConnectLeDeviceStateCallback cb) {
		if (mBluetoothAdapter == null) {
			return;
		}
		mConnectStateCB = cb;
		// autoConnect false asks for a direct connection now rather than waiting for the device to
		// appear.
		mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
	}

	public void disconnect() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
		}
	}

	private BluetoothGattCharacteristic characteristic(UUID serviceUUID, UUID characteristicUUID) {
		// Null while no connection has been opened, or when the service or the characteristic is
		// absent.
		BluetoothGattService service = mBluetoothGatt == null ? null : mBluetoothGatt.getService(serviceUUID);
		return service == null ? null : service.getCharacteristic(characteristicUUID);
	}

	public void writeCharacteristic(UUID serviceUUID, UUID characteristicUUID, byte[] data) {
		BluetoothGattCharacteristic c = characteristic(serviceUUID, characteristicUUID);
		if (c != null) {
			c.setValue(data);
			mBluetoothGatt.writeCharacteristic(c);
		}
	}

	public void readCharacteristic(UUID serviceUUID, UUID characteristicUUID, ReadCharacteristicCallback cb) {
		BluetoothGattCharacteristic c = characteristic(serviceUUID, characteristicUUID);
		if (c != null) {
			mReadCB = cb;
			mBluetoothGatt.readCharacteristic(c);
		}
	}

	public void setCharacteristicNotification(UUID serviceUUID, UUID characteristicUUID, boolean enabled,
			CharacteristicNotificationCallback cb) {
		BluetoothGattCharacteristic c = characteristic(serviceUUID, characteristicUUID);
		if (c == null) {
			return;
		}
		mNotifyCB = cb;
		// The local setting only routes incoming changes to onCharacteristicChanged. The device
		// starts sending them once the descriptor write below reaches it.
		mBluetoothGatt.setCharacteristicNotification(c, enabled);
		BluetoothGattDescriptor d = c.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
		// Without the descriptor, only the local setting changes.
		if (d != null) {
			d.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
					: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			mBluetoothGatt.writeDescriptor(d);
		}
	}

	public void getRssiVal(ReadRemoteRssiCallback cb) {
		if (mBluetoothGatt != null) {
			// The callback is stored before the request, so onReadRemoteRssi finds it even when
			// the answer comes quickly.
			mRssiCB = cb;
			mBluetoothGatt.readRemoteRssi();
		}
	}
}
