/*
 * Drives each APP2SVSrgister job against the server that AccountStandIn runs, and checks the
 * message each job posts to its Handler. run turns that message into "what:obj". In the expected
 * obj, 200 comes before the l and the reply's state comes after it: 0 done, 1 refused, 2 unknown
 * account, 3 already registered. The server keeps its accounts until it stops, so each test uses a
 * fresh account name.
 */
package com.fenleto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class APP2SVSrgisterTest {
	/**
	 * Static, so the counter together with nanoTime gives every test instance its own account.
	 */
	private static int users;
	private final APP2SVSrgister reg = APP2SVSrgister.newInstance(RuntimeEnvironment.getApplication());
	private final String user = "user" + System.nanoTime() + users++;

	@AfterClass
	public static void stopServer() throws InterruptedException {
		AccountStandIn.stop();
	}

	// Runs a job and answers the handler's first message as "what:obj".
	static String run(Consumer<Handler> job) throws Exception {
		List<String> got = new CopyOnWriteArrayList<>();
		job.accept(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				got.add(msg.what + ":" + msg.obj);
			}
		});
		// Polls for at most 600 × 50 ms = 30 s, idling the main looper each round so the posted
		// message is delivered. If none comes, got.get(0) throws IndexOutOfBoundsException.
		for (int i = 0; got.isEmpty() && i < 600; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return got.get(0);
	}

	@Test
	public void isRegisterTellsANewAccountFromARegisteredOne() throws Exception {
		AccountStandIn.start();
		// A new account checks as 0 and registering it gives 0. The same check then gives 3, and a
		// second register answers 3.
		assertEquals("0:200l0", run(h -> reg.isRegister(user, h)));
		assertEquals("10:200l0", run(h -> reg.register(user, "secret", "1234", h)));
		assertEquals("0:200l3", run(h -> reg.isRegister(user, h)));
		assertEquals("10:200l3", run(h -> reg.register(user, "other", "1234", h)));
		APP2SVSrgister.IsRegisterTask task = reg.isRegister(user, new Handler(Looper.getMainLooper()));
		reg.finishTask(task);
		assertTrue(task.isCancelled());
	}

	@Test
	public void registerRefusesAnEmptyCode() throws Exception {
		AccountStandIn.start();
		// The server refuses any empty value, so the account stays unregistered, as the following
		// 0 shows.
		assertEquals("10:200l1", run(h -> reg.register(user, "secret", "", h)));
		assertEquals("0:200l0", run(h -> reg.isRegister(user, h)));
	}

	@Test
	public void sendNum2SVSAsksForACode() throws Exception {
		AccountStandIn.start();
		assertEquals("0:200l0", run(h -> reg.sendNum2SVS(user, h)));
	}

	@Test
	public void reLosePswKnowsOnlyRegisteredAccounts() throws Exception {
		AccountStandIn.start();
		// Before registering, the account is unknown (2); after registering, the request succeeds
		// (0).
		assertEquals("20:200l2", run(h -> reg.reLosePsw(user, h)));
		run(h -> reg.register(user, "secret", "1234", h));
		assertEquals("20:200l0", run(h -> reg.reLosePsw(user, h)));
	}

	@Test
	public void reSetPswSetsANewPassword() throws Exception {
		AccountStandIn.start();
		assertEquals("11:200l2", run(h -> reg.reSetPsw(user, "new", "5678", h)));
		run(h -> reg.register(user, "secret", "1234", h));
		assertEquals("11:200l0", run(h -> reg.reSetPsw(user, "new", "5678", h)));
		// An empty new password is refused (1).
		assertEquals("11:200l1", run(h -> reg.reSetPsw(user, "", "5678", h)));
	}

	@Test
	public void everyJobSaysSoWhenNoServerAnswers() throws Exception {
		// With nothing listening, isRegister reports -1 in both parts, while the other two jobs
		// report 0 and -1.
		AccountStandIn.stop();
		assertEquals("0:-1l-1", run(h -> reg.isRegister(user, h)));
		assertEquals("0:0l-1", run(h -> reg.sendNum2SVS(user, h)));
		assertEquals("10:0l-1", run(h -> reg.register(user, "secret", "1234", h)));
	}

	@Test
	public void aReplyWithoutAStateReadsAsNoState() throws Exception {
		AccountStandIn.stop();
		// Binds the same port as the account server and always answers 200 with an empty JSON
		// object.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8102), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("{}".getBytes());
			exchange.close();
		});
		server.start();
		try {
			// A reply with no state field gives -1 after the l.
			assertEquals("0:200l-1", run(h -> reg.isRegister(user, h)));
			assertEquals("10:200l-1", run(h -> reg.register(user, "secret", "1234", h)));
		} finally {
			server.stop(0);
		}
	}
}
