package com.zendatro.bleutil.intf;

public interface ScanLeDeviceCallback {
	// every advertisement
	void result(byte[] scanRecord);

	// a LinkTC/RuihTC thermometer's id, address and temperature
	void result(String id, String address, int temperature);

	/**
	 * Called when the scan period ends, which the tests show as 6000 ms.
	 */
	void scanEnd();

	void battLow(byte battery);

	void notemp(boolean noTemperature);
}
