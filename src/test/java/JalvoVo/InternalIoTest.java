/*
 * Runs a session against a fresh device for each test and checks that the session follows it.
 * Monitor packets update input and output states and listeners, relay commands reach the device
 * and come back, and input latches and counters clear. A failed send throws, and states and the
 * device time can still be requested when nothing is pushed. Updates arrive asynchronously, so
 * checks poll with await rather than asserting at once.
 */
package JalvoVo;

import static JalvoVo.StandInFixture.*;
import static org.junit.Assert.*;

import JalvoVo.Devices.Device;
import JalvoVo.Devices.Jr310InternalInput;
import JalvoVo.Devices.Jr310InternalOutput;
import JalvoVo.Devices.Jr310Internals;
import JalvoVo.Exceptions.InvalidStateException;
import JalvoVo.Exceptions.NotYetConnectedException;
import JalvoVo.Listeners.StateListener;

import java.util.EventObject;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.DeviceStandIn;

/** Jobs 12-15: monitor packets, relay outputs, inputs and requests. */
public class InternalIoTest {
	DeviceStandIn d;
	JniorSession session;

	@Before
	public void connect() throws Exception {
		d = standIn(s -> {});
		session = session(d);
	}

	@After
	public void disconnect() throws Exception {
		// The session is disconnected before the device stops.
		session.disconnect();
		d.stop();
	}

	@Test
	public void monitorPacketsUpdateStatesAndListeners() throws Exception {
		AtomicInteger monitors = new AtomicInteger();
		Vector<Device> changes = new Vector<Device>();
		StateListener listener = new StateListener() {
			public void onStateChange(EventObject e, Device source) { changes.add(source); }
			public void onMonitorPacketReceived(EventObject e, Jr310Internals jr310) { monitors.incrementAndGet(); }
		};
		session.getInternalsInstance().addStateListener(listener);
		session.getInput(3).addStateListener(listener);
		d.setInput(3, true);
		// The new state arrives in a monitor packet, so the test polls until m_currentState reads
		// 1.
		await("input 3 on", () -> session.getInput(3).m_currentState == 1);
		assertTrue(monitors.get() >= 1);
		assertTrue(changes.contains(session.getInput(3)));
		// Channels count from 1, so input 3 is bit 2.
		assertEquals(1 << 2, session.getInternalsInstance().m_inputStates);
		assertTrue(session.m_lastKnownJniorTime > 0);

		// an external monitor packet fills channels 9-16
		DeviceStandIn d412 = standIn(s -> s.m_model = "jr412");
		JniorSession s412 = session(d412);
		d412.setOutput(10, 1);
		await("output 10 closed", () -> s412.getOutput(10).m_currentState == 1);
		// On a jr412, output 10 is bit 9 of m_outputStates.
		assertEquals(1 << 9, s412.getInternalsInstance().m_outputStates);
		s412.disconnect();
		d412.stop();

		DeviceStandIn d414 = standIn(s -> s.m_model = "jr414");
		JniorSession s414 = session(d414);
		d414.setInput(11, true);
		await("input 11 on", () -> s414.getInput(11).m_currentState == 1);
		s414.disconnect();
		d414.stop();
	}

	@Test
	public void switchesRelays() throws Exception {
		Jr310InternalOutput relay = session.getOutput(1);
		relay.close();
		await("closed", () -> relay.m_currentState == 1);
		// The device's own record must agree, not only the session's.
		assertEquals(1, d.getOutput(1));
		relay.open();
		await("open", () -> relay.m_currentState == 0);
		relay.toggle();
		// Toggling an open relay must leave it closed on both sides.
		await("toggled", () -> d.getOutput(1) == 1 && relay.m_currentState == 1);
		relay.setState(0);
		await("set to 0", () -> d.getOutput(1) == 0);
		try {
			// setState(2) must be refused with InvalidStateException.
			relay.setState(2);
			fail();
		} catch (InvalidStateException e) {
		}

		session.getOutput(2).pulse(300);
		await("pulse on", () -> d.getOutput(2) == 1);
		// The 300 ms pulse must close the relay and reopen it without a further call, as seen on
		// both sides.
		await("pulse off", () -> d.getOutput(2) == 0 && session.getOutput(2).m_currentState == 0);

		session.getOutput(3).clearUsageMeter();
		session.getInternalsInstance().blockPulseRelay(4, 100, 400);
		session.getInternalsInstance().blockSetRelay(5, 250);
		// The test waits for the last command sent and then checks that the earlier ones reached
		// the device too.
		await("commands", () -> d.m_commands.contains("blockSet 5 250"));
		assertTrue(d.m_commands.containsAll(java.util.Arrays.asList("close 1", "open 1", "toggle 1", "pulse 2 300", "clearOutputUsage 3", "blockPulse 4 100 400")));
	}

	@Test
	public void aFailedSendIsReported() throws Exception {
		session.m_socketChannel.shutdownOutput();	// the link fails under the next send
		// Each of the four send paths (relay, input, block relay and registry write) must throw
		// NotYetConnectedException.
		for (int i = 0; i < 4; i++) {
			try {
				if (i == 0) session.getOutput(1).close();
				else if (i == 1) session.getInput(1).clearCounter();
				else if (i == 2) session.getInternalsInstance().blockSetRelay(5, 250);
				else session.getRegistryInstance().writeRegistry("Any/Key", "x");
				fail();
			} catch (NotYetConnectedException e) {
			}
		}
	}

	@Test
	public void readsAndClearsInputs() throws Exception {
		Jr310InternalInput input = session.getInput(2);
		d.setInput(2, true);
		d.setInput(2, false);
		d.setInput(2, true);
		// Two switch-ons give a count of 2; the latch they set is checked next.
		await("count 2", () -> input.m_count == 2 && input.m_currentState == 1);
		assertEquals(1, input.m_alarmState);
		input.resetLatch();
		await("latch reset", () -> input.m_alarmState == 0);
		input.clearCounter();
		await("counter cleared", () -> input.m_count == 0);
		input.clearUsageMeter();
		await("usage cleared", () -> d.m_commands.contains("clearInputUsage 2"));
		// The exact list, in order, shows that the clearing calls sent nothing else.
		assertEquals(java.util.Arrays.asList("resetLatch 2", "clearCounter 2", "clearInputUsage 2"), d.m_commands);
	}

	@Test
	public void requestsStatesAndTheDeviceTime() throws Exception {
		AtomicInteger monitors = new AtomicInteger();
		session.getInternalsInstance().addStateListener(new StateListener() {
			public void onStateChange(EventObject e, Device source) {}
			public void onMonitorPacketReceived(EventObject e, Jr310Internals jr310) { monitors.incrementAndGet(); }
		});
		// One request must yield exactly one monitor packet.
		session.getInternalsInstance().requestMonitorPacket(true);
		await("monitor packet on demand", () -> monitors.get() == 1);

		// With unsolicited messages off, changes are not pushed; the pauses give the setting time
		// to apply and the changes time to happen.
		session.setUnsolicitedMessages(false);
		Thread.sleep(200);
		d.setInput(4, true);
		d.setOutput(6, 1);
		Thread.sleep(300);
		assertEquals(0, session.getInput(4).m_currentState);	// nothing is pushed
		// getState asks the device, so it sees the change that m_currentState missed.
		assertEquals(1, session.getInput(4).getState());		// but asked for
		assertEquals(1, session.getOutput(6).getState());

		// Resetting the time to 0 makes the wait below prove that a new date and time answer
		// arrived.
		session.m_lastKnownJniorTime = 0;
		long before = System.currentTimeMillis();
		session.getRequestInstance().buildRequestPacket(Request.REQUEST_DATE_TIME);
		await("device time", () -> session.m_lastKnownJniorTime >= before);
	}
}
