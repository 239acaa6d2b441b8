package com.fenleto;

import android.app.Application;

public class DemoApplication extends Application {
	private static DemoApplication instance;
	// the app's key and secret for the account server
	public String appKey = "demo-app-key";
	public String appSecret = "demo-app-secret";

	public static DemoApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// getInstance returns null until the system has run this onCreate.
		instance = this;
	}
}
