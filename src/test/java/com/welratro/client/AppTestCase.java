package com.welratro.client;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * Base of the job tests: the stub server runs on free ports of this machine and the app's
 * settings point at it before any of the app's classes read them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	/**
	 * Static, so all subclasses share one server in the JVM, and its data carries over between
	 * tests.
	 */
	protected static final StubServer server;

	static {
		try {
			// Port 0 lets the system pick free ports.
			server = StubServer.start(0, 0);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		// Set in the static initializer so the values exist before app classes read them.
		System.setProperty("welratro.host", "http://127.0.0.1:" + server.port() + "/");
		System.setProperty("welratro.push.port", String.valueOf(server.pushPort()));
	}

	/** Runs the main looper until the condition holds: answers arrive on other threads. */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		// Gives up after 500 rounds of 20 ms sleep, about 10 s plus looper time.
		for (int i = 0; i < 500; i++) {
			// Runs tasks posted to the main thread, where the app delivers answers from background
			// threads.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting");
	}
}
