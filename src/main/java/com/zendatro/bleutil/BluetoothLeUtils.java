/*
 * Wraps a bound BLE service and the adapter's LE scan in one process-wide instance. instance()
 * binds the service, and the connect, disconnect, read, write, notification and RSSI methods
 * forward to it only after onServiceConnected has stored it. Each scan result goes raw to the
 * ScanLeDeviceCallback, and a new thread then parses it into a six-character name fragment and a
 * signed temperature. A 60 s Timer armed by scan results reports notemp(true) unless a result
 * matching filterDev cancels it first. The scan flag, timer, callback and filter are shared
 * between the main, parse and timer threads.
 */
package com.zendatro.bleutil;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.bleconver.bluetooth.HexUtils;
import com.zendatro.bleutil.intf.CharacteristicNotificationCallback;
import com.zendatro.bleutil.intf.ConnectLeDeviceStateCallback;
import com.zendatro.bleutil.intf.ReadCharacteristicCallback;
import com.zendatro.bleutil.intf.ReadRemoteRssiCallback;
import com.zendatro.bleutil.intf.ScanLeDeviceCallback;

import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

@SuppressLint("NewApi")
public class BluetoothLeUtils {


	private static final String TAG = "BluetoothLeUtils";
	/**
	 * Holds the application context from the latest instance() call; scanning and the Toast both
	 * use it.
	 */
	private static Context con;
	/**
	 * Built with no arguments, it uses the Looper of the thread that first loads this class, and
	 * construction throws if that thread has none.
	 */
	private Handler mHandler = new Handler();
	private Thread parseTempThread=null;
	private boolean mScanning;
	private ScanLeDeviceCallback mScanLeDevCB;
	private Timer timer;
	private static final long SCAN_PERIOD = 6000;
	private static BluetoothLeUtils util = new BluetoothLeUtils();
	/**
	 * Static and null until the service connects, and again after it disconnects; every forwarding
	 * method checks it first.
	 */
	private static BLeService mBluetoothLeService;
	/**
	 * Compared against the six-character fragment parsed from each scan record.
	 */
	private String filterDev = null;

	private BluetoothLeUtils() {

	}

	/**
	 * Returns null when the device lacks BLE. Each call binds the service on, and stores, the
	 * application context of mContext, so no activity is held. The service calls below are no-ops
	 * until onServiceConnected has run.
	 */
	public static BluetoothLeUtils instance(Context mContext){
		con=mContext.getApplicationContext();
		if (!Tools.checkIsBLE(con)) {// 判断设备是否支持BLE
			return null;
		}

		Intent gattServiceIntent = new Intent(con, BLeService.class);
		con.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);//绑定服务
		return util;
	}
	/**
	 * One static connection shared by every instance() call, so repeated binds all report to the
	 * same handler.
	 */
	private static ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			mBluetoothLeService = ((BLeService.LocalBinder) service)
					.getService();
			Log.e("", "onServiceConnected   mBluetoothLeService :"+String.valueOf(mBluetoothLeService));
			// A failed initialize is only logged and toasted; the service reference stays set, so
			// later calls still reach it.
			if (!mBluetoothLeService.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
				Toast.makeText(con, "Unable to initialize Bluetooth", Toast.LENGTH_SHORT).show();			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};


	/**
	 * With noStop true, each call toggles the scan: a running scan stops, and otherwise a scan
	 * starts and stops itself after 1800 ms. With noStop false, the scan restarts for SCAN_PERIOD
	 * and ends with scanEnd().
	 */
	public void scanLeDevice(boolean noStop,
			ScanLeDeviceCallback mScanLeDevCB) {
			this.mScanLeDevCB = mScanLeDevCB;
			if (noStop) {
				if (mScanning) {
					Log.e("scanLeDevice mScanning","stopLeScan");
					mScanning = false;
					Tools.getLeAdapter(con).stopLeScan(mLeScanCallback);				}
					else{
					Log.e("scanLeDevice","startLeScan");
					mScanning = true;// 开启扫描
					Tools.getLeAdapter(con).startLeScan(mLeScanCallback);

					// This stop does not call scanEnd(), and earlier posted stops are not removed
					// first.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Log.e("scanLeDevice","stopLeScan");
							mScanning = false;
							Tools.getLeAdapter(con).stopLeScan(mLeScanCallback);
						}
					}, 1800);
			}
		}
			else{
				// The stop is posted before the scan starts; a stop that an earlier call posted is
				// removed first, so the new scan runs its whole SCAN_PERIOD.
				mHandler.removeCallbacksAndMessages(null);
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mScanning = false;// 结束扫描
						Tools.getLeAdapter(con).stopLeScan(mLeScanCallback);
						// Reads the field, so the callback from the latest scanLeDevice call
						// receives scanEnd().
						BluetoothLeUtils.this.mScanLeDevCB.scanEnd();
					}
				}, SCAN_PERIOD);

				// A running scan is stopped before it is started again with the same callback.
				if (mScanning) {
					mScanning = false;
					Tools.getLeAdapter(con).stopLeScan(mLeScanCallback);
				}

				mScanning = true;// 开启扫描
				Tools.getLeAdapter(con).startLeScan(mLeScanCallback);
			}
	}
	public boolean isScanning(){
		return mScanning;
	}
	/**
	 * Does not remove the posted stop, so in the timed mode scanEnd() still fires when SCAN_PERIOD
	 * runs out.
	 */
	public void stopScanLeDevice() {
		mScanning = false;
		Tools.getLeAdapter(con).stopLeScan(mLeScanCallback);
	}

	public void setFilterDev(String dev){
		filterDev=dev;
	}

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, final byte[] scanRecord) {
			Log.e("scanRecord", HexUtils.bytesToHexString(scanRecord));
			// Every result arms the watchdog, unless one is already pending.
			startTimer();
			if (mScanLeDevCB != null) {
				mScanLeDevCB.result(scanRecord);
			}
				// A new thread per result; the field keeps only the latest one.
				parseTempThread=new Thread(new Runnable() {
					@Override
					public void run() {
						int temp = 0;
						StringBuffer nam = new StringBuffer();

						try {
							String str = new String(scanRecord, "utf-8");
							char[] chars = str.toCharArray();
							for (int i = 0; i < chars.length; i++) {
								// Keeps the characters '!' through 'z', which drops spaces,
								// control bytes, '{' to '~' and anything non-ASCII.
								if (chars[i] >= '!' && chars[i] <= 'z') {
									nam.append(chars[i]);
								}
							}
						} catch (UnsupportedEncodingException e1) {
							e1.printStackTrace();
						}
						String name = nam.toString();
						Log.e("", "name:" + name);
						// toString() never returns null, so only the marker check below can stop
						// parsing.
						if (name == null) {
							Log.e("", "return name:" + name);
							return;
						} else if (!name.contains("LinkTC") && !name.contains("RuihTC")) {
							Log.e("", "return name:" + name);
							return;
						}
						Log.e("", "name temp:" + name);
						String dname="";
						try {
							// For example, "LinkTC-A1B2C3D4" gives "A1B2C3". If there is no '-',
							// fewer than six characters follow it, or the record is too short, the
							// exception is swallowed and dname stays "" or temp stays 0.
							dname = name.split("-")[1].substring(0, 6);
							// temperature: 16-bit little-endian value at bytes 27..28, converted to signed
							temp = ((scanRecord[28] & 0xff) << 8) + (scanRecord[27] & 0xff);
							System.out.println("temp:" + temp);
							// For example, byte 27 = 0x38 and byte 28 = 0xFF give 65336, and 65336
							// - 65535 - 1 = -200. Exactly 0x8000 is not above the bound and stays
							// 32768.
							if (temp > 0x8000) {
								temp = temp - 0x0000ffff - 1;
								System.out.println("temp2:" + temp);
							}

						}
						catch(Exception e){}
						Log.e("scanRecord", device.getName() + "   " + device.getAddress() + "     name:" + dname + "     temp:" + temp);
						if (mScanLeDevCB != null) {
							// Called on the parse thread, not the main thread.
							mScanLeDevCB.result(dname,device.getAddress(),temp);
						}

						// Only a match on the filter clears the no-temperature state and cancels
						// the 60 s watchdog. The next scan result arms a fresh one through
						// startTimer().
						if(filterDev!=null&&dname.equals(filterDev)){
							// Byte 26 is passed through as a raw signed byte.
							mScanLeDevCB.battLow(scanRecord[26]);
							mScanLeDevCB.notemp(false);
							// Uses the same lock as the synchronized startTimer, so cancelling and
							// arming never interleave.
							synchronized (BluetoothLeUtils.this) {
								if(timer!=null) {
									timer.cancel();
									timer=null;
								}
							}
						}

						parseTempThread=null;
					}
				});
			parseTempThread.start();
		}
	};

	/**
	 * Schedules a one-shot 60000 ms task. The field is not cleared when the task fires, so
	 * notemp(true) is reported once and no new timer is armed until a filter match sets timer back
	 * to null.
	 */
	private synchronized void startTimer(){
		if(timer==null) {
			Log.e("", "timer start");
			timer = new Timer();
			timer.schedule(new TimerTask() {

				public void run() {
					if (mScanLeDevCB != null) {
						mScanLeDevCB.notemp(true);
						Log.e("", "timer nottemp");
					}
				}

			}, 60000);
		}
	}

	public void connectToLe(String deviceAddr,
			ConnectLeDeviceStateCallback mConnectStateCB) {
		// Before the service connects, the call does nothing and the callback is never invoked.
		Log.e("", "connectToLe   connect:"+String.valueOf(mBluetoothLeService));
			if (mBluetoothLeService != null) {
				Log.e("", "connectToLe   connect");
				mBluetoothLeService.connect(deviceAddr, mConnectStateCB);
			}
	}

	public void connConfirm(){
		// Sends BLEcommend.CMD_CONFIRM to the confirm characteristic through write(), which does
		// nothing while the service is unbound.
		write(BLEstr.CST_SERVICE_UUID, BLEstr.CST_TEMP_CONNECT_CONFIRM_CHAR_UUID, BLEcommend.CMD_CONFIRM);
	}

	public void disConnectLe() {
		if (mBluetoothLeService != null) {
			mBluetoothLeService.disconnect();
		}
	}

	public void write(UUID serviceUUID, UUID characteristicUUID,byte[] sendData){
		if (mBluetoothLeService != null) {
			mBluetoothLeService.writeCharacteristic(serviceUUID, characteristicUUID,sendData);
		}
	}

	public void read(UUID serviceUUID, UUID characteristicUUID,
			final ReadCharacteristicCallback readCharacteristicCB) {
		if (mBluetoothLeService != null) {
			mBluetoothLeService.readCharacteristic(serviceUUID, characteristicUUID,readCharacteristicCB);
		}
	}


	public void notification(UUID serviceUUID, UUID characteristicUUID,boolean enabled,
                             final CharacteristicNotificationCallback characteristicNotifyCB) {
		if (mBluetoothLeService != null) {
			mBluetoothLeService.setCharacteristicNotification(serviceUUID, characteristicUUID,enabled,characteristicNotifyCB);
		}
	}

	public void readRssi(final ReadRemoteRssiCallback readRemoteRssiCB) {
		if (mBluetoothLeService != null) {
			mBluetoothLeService.getRssiVal(readRemoteRssiCB);
		}
	}
}
