/*
 * Checks how JniorSession connects, finds its port, logs in, reconnects and shows packets, and how
 * SessionServer accepts sessions that devices open. Each test starts and stops its own
 * DeviceStandIn. Devices start through StandInFixture, so connections use one retry and a 200 ms
 * retry timeout unless a test changes them. Connection events come on other threads, so tests
 * count them in atomics and wait on them with await.
 */
package JalvoVo;

import static JalvoVo.StandInFixture.*;
import static org.junit.Assert.*;

import JalvoVo.Encoding.CRC16;
import JalvoVo.Helpers.Packet;
import JalvoVo.Listeners.ConnectionListenerAdapter;
import JalvoVo.Listeners.ProtocolListener;
import JalvoVo.Properties.ConnectionProperties;
import JalvoVo.Properties.LoginProperties;
import JalvoVo.Registry.RegistryKey;
import JalvoVo.Listeners.RegistryListener;

import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import standin.DeviceStandIn;

/** Jobs 1-6: connection, port discovery, incoming sessions, reconnection, login, packet display. */
public class SessionTest {

	/**
	 * Counts each kind of connection event; a success is counted as a reconnection or a first
	 * connection by its flag.
	 */
	static class Events extends ConnectionListenerAdapter {
		final AtomicInteger attempts = new AtomicInteger(), successes = new AtomicInteger(), failures = new AtomicInteger(), reconnections = new AtomicInteger();
		final AtomicInteger queriedPort = new AtomicInteger();
		public void onConnectionAttempt(EventObject e, boolean reconnection) { attempts.incrementAndGet(); }
		public void onConnectionSuccess(EventObject e, boolean reconnection) { (reconnection ? reconnections : successes).incrementAndGet(); }
		public void onConnectionFailed(EventObject e) { failures.incrementAndGet(); }
		public void onQueryForPortSuccess(EventObject e, int port) { queriedPort.set(port); }
	}

	/**
	 * Binds port 0 to learn a free port and closes it again, so nothing listens there and a
	 * connect to it is refused.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Test
	public void connectsAndReportsARefusedPort() throws Exception {
		DeviceStandIn d = standIn(s -> {});
		JniorSession session = new JniorSession();
		Events events = new Events();
		session.addConnectionListener(events);
		assertTrue(session.connect(properties(d.getPort())));
		assertTrue(session.isConnected());
		// The success event is delivered apart from the connect() result, so it is awaited.
		await("success event", () -> events.successes.get() == 1);
		session.disconnect();
		d.stop();

		JniorSession refused = new JniorSession();
		Events refusedEvents = new Events();
		refused.addConnectionListener(refusedEvents);
		assertFalse(refused.connect(properties(freePort())));
		await("failure event", () -> refusedEvents.failures.get() == 1);
		Thread.sleep(600);	// with a retry count of 1 no retry follows
		// The connection was attempted exactly once and failed exactly once.
		assertEquals(1, refusedEvents.attempts.get());
		assertEquals(1, refusedEvents.failures.get());
	}

	@Test
	public void discoversThePortOverHttp() throws Exception {
		// Port 0 starts query.cgi on any free port; start() writes the chosen port back into
		// m_httpPort, which the codebase below uses.
		DeviceStandIn d = standIn(s -> s.m_httpPort = 0);
		JniorSession session = new JniorSession();
		Events events = new Events();
		session.addConnectionListener(events);
		session.setCodebase("http://127.0.0.1:" + d.m_httpPort);
		// Port 0 makes the session ask query.cgi at the codebase, which answers with the device's
		// protocol port.
		assertTrue(session.connect(properties(0)));
		assertEquals(d.getPort(), session.getPort());
		await("query event", () -> events.queriedPort.get() == d.getPort());
		session.disconnect();
		d.stop();
	}

	@Test
	public void acceptsSessionsThatDevicesOpen() throws Exception {
		int port = freePort();
		SessionServer server = new SessionServer(port);
		AtomicReference<String> serial = new AtomicReference<String>();
		AtomicInteger accepted = new AtomicInteger();
		// The listener reads the registry from inside the success callback; an exception is kept
		// as text so the assertion shows it.
		server.addConnectionListener(new ConnectionListenerAdapter() {
			public void onConnectionSuccess(EventObject e, boolean reconnection) {
				accepted.incrementAndGet();
				try {
					serial.set(((JniorSession) e.getSource()).getRegistryInstance().readRegistry("$SerialNumber"));
				} catch (Exception ex) {
					serial.set(ex.toString());
				}
			}
		});
		server.start();
		// With m_dial set, the device dials the server instead of listening.
		DeviceStandIn d = standIn(s -> s.m_dial = "127.0.0.1:" + port);
		await("serial number read in the listener", () -> serial.get() != null);
		assertEquals(d.m_serial, serial.get());
		server.stop();
		// This device keeps dialing every 500 ms; after a second it still must not reach the
		// listener.
		DeviceStandIn late = standIn(s -> s.m_dial = "127.0.0.1:" + port);
		Thread.sleep(1000);
		assertEquals("a device dialing after stop() is not handed on", 1, accepted.get());
		late.stop();
		d.stop();

		// Construction binds the port at once, so a port already in use throws
		// UncheckedIOException.
		try (ServerSocket busy = new ServerSocket(0)) {
			new SessionServer(busy.getLocalPort());
			fail("a port in use fails the construction");
		} catch (UncheckedIOException e) {
		}
	}

	@Test
	public void reconnectsAfterRebootAndResubscribes() throws Exception {
		DeviceStandIn d = standIn(s -> {});
		JniorSession session = session(d);
		Events events = new Events();
		session.addConnectionListener(events);
		Vector<String> pushed = new Vector<String>();
		RegistryListener listener = new RegistryListener() {
			public void onRegistryKeyReceived(EventObject e, RegistryKey key) { pushed.add(key.getValue()); }
			public void onRegistryListReceived(EventObject e, String list, String[] keys) {}
		};
		// On each new connection the device forgets its subscriptions, so this key is pushed after
		// the reboot only if the session subscribes to it again.
		session.getRegistryInstance().subscribeRegistry("Watch/Me", "", listener);

		session.reboot();
		await("reconnection", () -> events.reconnections.get() == 1 && session.isConnected());
		// Time for the renewed subscription to reach the device before the value changes.
		Thread.sleep(300);
		d.putRegistry("Watch/Me", "after reboot");
		await("pushed value", () -> pushed.contains("after reboot"));

		// an explicit connect after a disconnect works again
		session.disconnect();
		assertFalse(session.isConnected());
		ConnectionProperties slow = properties(d.getPort());
		// A 1000 ms retry timeout leaves time for the disconnect() below to land while the
		// reconnection waits.
		slow.setRetryTimeout(1000);
		assertTrue(session.connect(slow));
		// 128 is the level the device grants for a correct user and password.
		assertEquals(128, session.login(new LoginProperties("admin", "admin")));
		assertEquals(d.m_serial, session.getRegistryInstance().readRegistry("$SerialNumber"));

		// a disconnect() while the reconnection waits stays disconnected
		d.dropConnection();
		// dropConnection closes the device's socket, as on a reboot, which starts the session's
		// reconnection.
		await("link dropped", () -> !session.isConnected());
		session.disconnect();
		// Longer than the 1000 ms retry timeout, so a reconnection would have happened by now.
		Thread.sleep(1500);
		assertFalse(session.isConnected());
		d.stop();
	}

	@Test
	public void logsInAndReadsAnonymousStatus() throws Exception {
		DeviceStandIn d = standIn(s -> {});
		JniorSession session = session(d);
		assertTrue(session.isLoggedIn());
		// 0 while JniorServer/Login holds its default "true", and 0x80 once it is "false".
		assertEquals(0, session.getAnonymousStatus());
		d.putRegistry("JniorServer/Login", "false");
		assertEquals(0x80, session.getAnonymousStatus());
		// For a wrong password the device answers 0xff, which login reports as -1.
		assertEquals(-1, session.login(new LoginProperties("admin", "wrong")));
		assertFalse(session.isLoggedIn());
		session.disconnect();
		d.stop();

		// firmware older than 0.9.3 on a 410 takes the plain login
		DeviceStandIn old = standIn(s -> s.m_version = "0.9.2");
		JniorSession plain = new JniorSession();
		assertTrue(plain.connect(properties(old.getPort())));
		LoginProperties lp = new LoginProperties("admin", "admin");
		assertEquals(128, plain.login(lp));
		// The device accepts a plain name and password or an empty name with Base64
		// "user:password". getUseEncoding being false shows the plain form was sent.
		assertFalse(lp.getUseEncoding());
		plain.disconnect();
		old.stop();
	}

	/**
	 * The timeout fails the test, rather than hanging it, if login never returns.
	 */
	@Test(timeout = 20000)
	public void loginEndsWhenTheLinkCloses() throws Exception {
		DeviceStandIn d = standIn(s -> s.m_unanswered = 0x7e);	// the login goes unanswered
		JniorSession session = new JniorSession();
		assertTrue(session.connect(properties(d.getPort())));
		// Disconnects a second later while login is blocked waiting for its answer.
		new Thread(() -> {
			try {
				Thread.sleep(1000);
				session.disconnect();
			} catch (Exception e) {
			}
		}).start();
		assertEquals(Integer.MIN_VALUE, session.login(new LoginProperties("admin", "admin")));	// level unknown
		d.stop();
	}

	@Test
	public void displaysAndCountsPackets() throws Exception {
		DeviceStandIn d = standIn(s -> {});
		JniorSession session = session(d);
		Vector<Packet> packets = new Vector<Packet>();
		AtomicInteger sent = new AtomicInteger(), read = new AtomicInteger();
		session.setPacketListener((e, p) -> packets.add(p));
		session.addProtocolListener(new ProtocolListener() {
			public void onBytesSent(EventObject e, int count, long total) { sent.set(count); }
			public void onBytesRead(EventObject e, int count, long total) { read.set(count); }
		});
		// A 300-character value gives a reply longer than one byte can count.
		d.putRegistry("Long/Value", String.format("%300s", "x"));
		// Display starts just before the read, so messages holds only that read's request and
		// reply.
		session.setDisplayPackets(true);
		// The sent count is expected to be one past the writes counted before the read.
		int writes = session.m_writes;
		session.getRegistryInstance().readRegistry("Long/Value");
		await("protocol events", () -> sent.get() == writes + 1 && read.get() > 0);
		assertEquals(2, session.messages.size());
		Packet out = (Packet) session.messages.get(0), in = (Packet) session.messages.get(1);
		assertTrue(out.toString().startsWith(">") && in.toString().startsWith("<"));
		// Byte 5 follows the 5-byte frame header and holds the message id: 0x0b for the read and
		// 0x0c for its reply.
		assertEquals(0x0b, out.bytes[5]);
		assertEquals(0x0c, in.bytes[5]);
		int size = in.bytes.length - 5, crc = CRC16.crc16(in.bytes, 5, size);	// shown header: the frame's length and CRC
		// Byte 0 is 0x01, followed by the size's high and low byte and then the CRC's. The size
		// counts only the bytes after the header.
		assertArrayEquals(new byte[] {1, (byte) (size >> 8), (byte) size, (byte) (crc >> 8), (byte) crc}, Arrays.copyOf(in.bytes, 5));
		assertTrue(packets.contains(out) && packets.contains(in));
		session.printPackets();
		session.disconnect();
		d.stop();
	}
}
