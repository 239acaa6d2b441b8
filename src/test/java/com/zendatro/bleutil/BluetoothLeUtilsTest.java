/*
 * Tests BluetoothLeUtils under Robolectric, with both the system and one thermometer played
 * through shadows. bindService and thermometer set up the system's side and the device's side.
 * advertise feeds scan records to whatever LeScanCallbacks are registered, and lastGatt fetches
 * the connection so a test can drive it. A Recorder turns every callback into a short string in
 * events, and each test compares that list with the expected order. Example uses the static
 * helpers too.
 */
package com.zendatro.bleutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.zendatro.bleutil.intf.CharacteristicNotificationCallback;
import com.zendatro.bleutil.intf.ConnectLeDeviceStateCallback;
import com.zendatro.bleutil.intf.ReadCharacteristicCallback;
import com.zendatro.bleutil.intf.ReadRemoteRssiCallback;
import com.zendatro.bleutil.intf.ScanLeDeviceCallback;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeUtilsTest {
	public static final String ADDRESS = "00:11:22:33:AA:BB";
	static final UUID SERVICE = BLEstr.CST_SERVICE_UUID;
	static final UUID CONFIRM = BLEstr.CST_TEMP_CONNECT_CONFIRM_CHAR_UUID;
	/**
	 * Defined only here, for the temperature characteristic that thermometer builds.
	 */
	public static final UUID TEMP = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	/**
	 * The same UUID as BLeService's descriptor, so the notification test can check what was
	 * written to it.
	 */
	static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Callbacks can add from other threads while awaitEvents polls the size.
	 */
	private final List<String> events = new CopyOnWriteArrayList<>();
	private final Recorder recorder = new Recorder(events);
	private BluetoothAdapter adapter;

	// The callbacks of every interface, each noting what it receives in events.
	public static class Recorder implements ScanLeDeviceCallback, ConnectLeDeviceStateCallback,
			ReadCharacteristicCallback, CharacteristicNotificationCallback, ReadRemoteRssiCallback {
		private final List<String> events;

		public Recorder(List<String> events) {
			this.events = events;
		}

		/**
		 * Serves scan records, reads and notifications alike. Anything over 20 bytes, such as a
		 * 31-byte advertisement, is noted as record; a value such as {0x6d, 0x01} is noted as
		 * "value [109, 1]".
		 */
		public void result(byte[] value) {
			events.add(value.length > 20 ? "record" : "value " + Arrays.toString(value));
		}
		public void result(String id, String address, int temperature) {
			events.add(id + " " + address + " " + temperature);
		}
		public void scanEnd() {
			events.add("scanEnd");
		}
		public void battLow(byte battery) {
			events.add("battLow " + battery);
		}
		public void notemp(boolean noTemperature) {
			events.add("notemp " + noTemperature);
		}
		public void connected() {
			events.add("connected");
		}
		public void disconnected() {
			events.add("disconnected");
		}
		public void result(int rssi) {
			events.add("rssi " + rssi);
		}
	}

	// A 31-byte advertisement: the name, then the battery at byte 26 and the temperature at 27-28.
	public static byte[] advertisement(String name, int battery, int temperature) {
		// The name goes in as one AD structure. Its length byte counts the type byte plus the
		// name, so "LinkTC-A1B2C3" gives 14, and 0x09 is the complete-local-name type. A name
		// longer than 24 characters would reach byte 26.
		byte[] record = new byte[31];
		record[0] = (byte) (name.length() + 1);
		record[1] = 0x09;
		System.arraycopy(name.getBytes(), 0, record, 2, name.length());
		record[26] = (byte) battery;
		// Little-endian: 372 = 0x0174 gives 0x74 then 0x01. -200 gives 0x38 then 0xFF, because >>
		// keeps the sign.
		record[27] = (byte) temperature;
		record[28] = (byte) (temperature >> 8);
		return record;
	}

	// The system's part: the BLE feature on, BLeService bound when asked for.
	public static void bindService(Application app) {
		// Makes Tools.checkIsBLE return true, and makes a bind to BLeService return the binder of
		// a service that Robolectric created.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BLeService.class),
				Robolectric.setupService(BLeService.class).onBind(null));
	}

	// The thermometer's part: its service with the confirm and temperature characteristics.
	public static BluetoothGattService thermometer() {
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(new BluetoothGattCharacteristic(CONFIRM,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		BluetoothGattCharacteristic temp = new BluetoothGattCharacteristic(TEMP,
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_READ);
		// Gives the temperature characteristic the descriptor that setCharacteristicNotification
		// looks up and writes.
		temp.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(temp);
		return service;
	}

	public static void advertise(BluetoothAdapter adapter, String address, byte[] record) {
		// Every registered scan callback gets the record with RSSI -60. With no scan running the
		// list is empty and nothing happens.
		for (BluetoothAdapter.LeScanCallback cb : shadowOf(adapter).getLeScanCallbacks()) {
			cb.onLeScan(adapter.getRemoteDevice(address), -60, record);
		}
	}

	// The GATT connection that the last connectToLe opened to address.
	public static BluetoothGatt lastGatt(BluetoothAdapter adapter, String address) {
		List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(address)).getBluetoothGatts();
		// Each connectGatt adds a connection, so the last one is the newest. With none, get
		// throws.
		return gatts.get(gatts.size() - 1);
	}

	@Before
	public void setUp() {
		bindService(app);
		adapter = Tools.getLeAdapter(app);
	}

	private BluetoothLeUtils instance() {
		BluetoothLeUtils utils = BluetoothLeUtils.instance(app);
		// Idling lets the service binding requested in instance complete before the test uses
		// utils.
		shadowOf(Looper.getMainLooper()).idle();
		return utils;
	}

	private void advertise(String address, byte[] record) {
		advertise(adapter, address, record);
	}

	private void awaitEvents(int count) throws InterruptedException {
		// Waits up to 100 × 20 ms = 2 s for count events, then 100 ms more so that a surplus event
		// also shows in the assertion.
		for (int i = 0; events.size() < count && i < 100; i++) {
			Thread.sleep(20);
		}
		Thread.sleep(100);
	}

	@Test
	public void instanceIsNullWithoutBle() {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		assertNull(BluetoothLeUtils.instance(app));
	}

	@Test
	public void scanReportsThermometersAndEndsAfterTheScanPeriod() throws Exception {
		BluetoothLeUtils utils = instance();
		utils.setFilterDev(null);
		utils.scanLeDevice(false, recorder);
		assertTrue(utils.isScanning());
		// An unknown name gives only record. LinkTC and RuihTC names also give the id after the
		// dash, the address and the temperature from bytes 27-28.
		advertise("00:11:22:33:44:01", advertisement("Other-123456", 0, 0));
		advertise("00:11:22:33:44:02", advertisement("LinkTC-A1B2C3", 0, 365));
		awaitEvents(3);
		advertise("00:11:22:33:44:03", advertisement("RuihTC-D4E5F6", 0, -200));
		awaitEvents(5);
		assertEquals(Arrays.asList("record", "record", "A1B2C3 00:11:22:33:44:02 365", "record",
				"D4E5F6 00:11:22:33:44:03 -200"), events);

		// The scan runs 6000 ms. At 5900 it is still on; at 6000 it has stopped, removed its scan
		// callback and reported scanEnd.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5900));
		assertTrue(utils.isScanning());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertFalse(utils.isScanning());
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		assertEquals("scanEnd", events.get(events.size() - 1));
	}

	@Test
	public void filteredThermometerReportsItsBatteryAndTemperature() throws Exception {
		BluetoothLeUtils utils = instance();
		utils.setFilterDev("A1B2C3");
		// With a filter match, battery 5 also gives battLow 5 and notemp false. A second call
		// leaves no scan running.
		utils.scanLeDevice(true, recorder);
		advertise(ADDRESS, advertisement("LinkTC-A1B2C3", 5, 250));
		awaitEvents(4);
		assertEquals(Arrays.asList("record", "A1B2C3 " + ADDRESS + " 250", "battLow 5", "notemp false"), events);
		utils.scanLeDevice(true, recorder);
		assertFalse(utils.isScanning());
	}

	@Test
	public void gattJobsReachTheThermometerAndTheirCallbacks() {
		BluetoothLeUtils utils = instance();
		BluetoothGattService service = thermometer();
		BluetoothGattCharacteristic temp = service.getCharacteristic(TEMP);
		utils.connectToLe(ADDRESS, recorder);
		BluetoothGatt gatt = lastGatt(adapter, ADDRESS);
		ShadowBluetoothGatt device = shadowOf(gatt);
		device.addDiscoverableService(service);
		device.allowCharacteristicNotification(temp);
		// connected comes only after the shadow's service discovery over the added service.
		device.notifyConnection(ADDRESS);
		assertEquals(Arrays.asList("connected"), events);

		utils.connConfirm();
		assertArrayEquals(BLEcommend.CMD_CONFIRM, device.getLatestWrittenBytes());

		// The read returns 0x6d 0x01. The later 0x70 0x01 arrives by calling the GATT callback as
		// a notification.
		temp.setValue(new byte[] {0x6d, 0x01});
		utils.read(SERVICE, TEMP, recorder);
		utils.notification(SERVICE, TEMP, true, recorder);
		// The descriptor holds the enable value, so the notification request reached the device's
		// side.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, temp.getDescriptor(CCC).getValue());
		temp.setValue(new byte[] {0x70, 0x01});
		device.getGattCallback().onCharacteristicChanged(gatt, temp);
		device.setRssi(-42);
		utils.readRssi(recorder);
		// Disconnecting reaches the Recorder as disconnected.
		utils.disConnectLe();
		assertEquals(Arrays.asList("connected", "value [109, 1]", "value [112, 1]", "rssi -42", "disconnected"),
				events);
	}
}
