/*
 * Helpers the session and registry tests share: they start a DeviceStandIn, build connection
 * properties, open logged-in sessions and poll for asynchronous results.
 */
package JalvoVo;

import static org.junit.Assert.assertTrue;

import JalvoVo.Properties.ConnectionProperties;
import JalvoVo.Properties.LoginProperties;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import standin.DeviceStandIn;

/** Starts the device stand-in on a free loopback port and connects sessions to it. */
public class StandInFixture {

	public static DeviceStandIn standIn(Consumer<DeviceStandIn> settings) throws Exception {
		DeviceStandIn d = new DeviceStandIn();
		// Set before the settings run, so a setting can still choose a fixed port; start() then
		// binds it.
		d.m_port = 0;
		settings.accept(d);
		d.start();
		return d;
	}

	public static ConnectionProperties properties(int port) {
		ConnectionProperties cp = new ConnectionProperties("127.0.0.1", port);
		// One retry with a 200 ms timeout keeps failed connections and reconnections short.
		cp.setRetryCount(1);
		cp.setRetryTimeout(200);
		return cp;
	}

	/** A connected session, logged in as the stand-in's user. */
	public static JniorSession session(DeviceStandIn d) throws Exception {
		JniorSession session = new JniorSession();
		assertTrue(session.connect(properties(d.getPort())));
		assertTrue(session.login(new LoginProperties(d.m_user, d.m_password)) == 128);
		return session;
	}

	/**
	 * Polls every 20 ms for up to 10 seconds and fails with the condition's name if it never
	 * holds.
	 */
	public static void await(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
