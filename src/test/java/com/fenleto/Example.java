/*
 * Prints each account job's result, then the events the Recorder gathers through a filtered scan,
 * connecting, confirming, a read, a notification, an RSSI read and disconnecting. It asserts
 * nothing; the printed lines are the output to read. The account server is stopped before the
 * Bluetooth part starts.
 */
package com.fenleto;

import static com.fenleto.APP2SVSrgisterTest.run;
import static com.zendatro.bleutil.BluetoothLeUtilsTest.ADDRESS;
import static com.zendatro.bleutil.BluetoothLeUtilsTest.TEMP;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import com.zendatro.bleutil.BLEstr;
import com.zendatro.bleutil.BluetoothLeUtils;
import com.zendatro.bleutil.BluetoothLeUtilsTest;
import com.zendatro.bleutil.Tools;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

// The README's example: every job called as an app's screens would, under Robolectric, with the
// account stand-in running and one thermometer played through Robolectric's Bluetooth shadows.
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void everyJob() throws Exception {
		DemoApplication app = DemoApplication.getInstance();
		AccountStandIn.start();
		APP2SVSrgister reg = APP2SVSrgister.newInstance(app);
		System.out.println("R1 isRegister: " + run(h -> reg.isRegister("alice", h)));
		System.out.println("R2 sendNum2SVS: " + run(h -> reg.sendNum2SVS("alice", h)));
		System.out.println("R3 register: " + run(h -> reg.register("alice", "pass1", "4711", h)));
		System.out.println("R1 isRegister: " + run(h -> reg.isRegister("alice", h)));
		System.out.println("R4 reLosePsw: " + run(h -> reg.reLosePsw("alice", h)));
		System.out.println("R5 reSetPsw: " + run(h -> reg.reSetPsw("alice", "pass2", "4712", h)));
		AccountStandIn.stop();

		List<String> events = new CopyOnWriteArrayList<>();
		BluetoothLeUtilsTest.Recorder cb = new BluetoothLeUtilsTest.Recorder(events);
		// bindService must come before instance so that BLeService can be bound; the idle lets
		// that finish, as in BluetoothLeUtilsTest.
		BluetoothLeUtilsTest.bindService(app);
		BluetoothLeUtils utils = BluetoothLeUtils.instance(app);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("B1 instance: " + utils);
		BluetoothAdapter adapter = Tools.getLeAdapter(app);
		// Matches the id after the dash in the advertised name LinkTC-A1B2C3.
		utils.setFilterDev("A1B2C3");
		utils.scanLeDevice(false, cb);
		// Battery 3 and temperature 372, handed to the scan callbacks as if received over the air.
		BluetoothLeUtilsTest.advertise(adapter, ADDRESS,
				BluetoothLeUtilsTest.advertisement("LinkTC-A1B2C3", 3, 372));
		// Gives the reports time to arrive, then runs the clock 6 s, past the 6000 ms scan period
		// that BluetoothLeUtilsTest checks.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		System.out.println("B2, B3 scan and filter: " + events);

		events.clear();
		BluetoothGattService service = BluetoothLeUtilsTest.thermometer();
		BluetoothGattCharacteristic temp = service.getCharacteristic(TEMP);
		utils.connectToLe(ADDRESS, cb);
		BluetoothGatt gatt = BluetoothLeUtilsTest.lastGatt(adapter, ADDRESS);
		ShadowBluetoothGatt device = shadowOf(gatt);
		// notifyConnection drives the GATT callback: a connection, service discovery over the
		// added service, then connected.
		device.addDiscoverableService(service);
		device.allowCharacteristicNotification(temp);
		device.notifyConnection(ADDRESS);
		utils.connConfirm();
		System.out.println("B4, B5 connect, confirm: " + events + ", wrote "
				+ Arrays.toString(device.getLatestWrittenBytes()));
		// The value the read returns.
		temp.setValue(new byte[] {0x74, 0x01});
		utils.read(BLEstr.CST_SERVICE_UUID, TEMP, cb);
		utils.notification(BLEstr.CST_SERVICE_UUID, TEMP, true, cb);
		temp.setValue(new byte[] {0x75, 0x01});
		// Plays a notification by calling the GATT callback directly with the changed value.
		device.getGattCallback().onCharacteristicChanged(gatt, temp);
		device.setRssi(-55);
		utils.readRssi(cb);
		utils.disConnectLe();
		System.out.println("B6, B7, B8, disconnect: " + events);
	}
}
