/*
 * Starts the account server once and stops it. start blocks on the server's first output line, its
 * listening message, so no test posts before the port is bound.
 */
package com.fenleto;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

// Runs stubs/AccountServer.java in its own JVM with the app's key and secret.
final class AccountStandIn {
	private static Process process;

	static void start() throws IOException {
		if (process == null) {
			DemoApplication app = DemoApplication.getInstance();
			process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
					"stubs/AccountServer.java", app.appKey, app.appSecret).redirectErrorStream(true).start();
			new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
		}
	}

	static void stop() throws InterruptedException {
		if (process != null) {
			process.destroy();
			// waitFor lets the port free up before another server binds it.
			process.waitFor();
			process = null;
		}
	}
}
