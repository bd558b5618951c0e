/*
 * Checks enumeration and the expansion module classes against one device shared by all tests,
 * connected once for the class and closed after it. enumerate returns 24 devices in a fixed order:
 * eight inputs, eight outputs and then eight modules. find picks a device of a class from that
 * array, and module reaches the device-side record at the same address, so tests can set values
 * there and compare them with what read and write see. The tests cover temperatures, analog
 * scales, relay and analog writes, pushed updates, unknown types and calls that span several
 * addresses.
 */
package JalvoVo;

import static JalvoVo.StandInFixture.*;
import static org.junit.Assert.*;

import JalvoVo.Devices.Device;
import JalvoVo.Devices.Jr310InternalInput;
import JalvoVo.Devices.Jr310InternalOutput;
import JalvoVo.Devices.UnknownDevice;
import JalvoVo.Devices.Externals.ExternalTemperature;
import JalvoVo.Devices.Externals.ExternalTypeF9;
import JalvoVo.Devices.Externals.ExternalTypeFA;
import JalvoVo.Devices.Externals.ExternalTypeFB;
import JalvoVo.Devices.Externals.ExternalTypeFC;
import JalvoVo.Devices.Externals.ExternalTypeFD;
import JalvoVo.Devices.Externals.ExternalTypeFE;
import JalvoVo.Exceptions.NotYetImplementedException;
import JalvoVo.Listeners.StateListenerAdapter;

import java.util.EventObject;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.DeviceStandIn;
import standin.Module;

/** Jobs 16 and 17: enumeration and the expansion modules. */
public class ModulesTest {
	static DeviceStandIn d;
	static JniorSession session;
	static Device[] all;

	@BeforeClass
	public static void connect() throws Exception {
		d = standIn(s -> {});
		session = session(d);
		all = session.enumerate();
	}

	@AfterClass
	public static void disconnect() throws Exception {
		session.disconnect();
		d.stop();
	}

	/**
	 * Returns the first enumerated device of the type or fails the test; isInstance checks the
	 * cast, so the unchecked warning is suppressed.
	 */
	@SuppressWarnings("unchecked")
	static <T> T find(Class<T> type) {
		for (Device device : all) {
			if (type.isInstance(device)) return (T) device;
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	static Module module(Device device) {
		// The device-side record is looked up by the session object's address.
		return d.module(device.getAddress());
	}

	@Test
	public void enumeratesEachTypeAsItsClass() throws Exception {
		// 24 devices are 8 inputs, 8 outputs and 8 modules.
		assertEquals(24, all.length);
		Class<?>[] modules = {ExternalTemperature.class, ExternalTypeFB.class, ExternalTypeFC.class, ExternalTypeFD.class,
				ExternalTypeFE.class, ExternalTypeFA.class, ExternalTypeF9.class, UnknownDevice.class};
		for (int i = 0; i < 8; i++) {
			assertSame(session.getInput(i + 1), all[i]);
			assertTrue(all[i + 8] instanceof Jr310InternalOutput);
			// Because + binds tighter than <<, output 1 gives 0x100ff + 0x100 = 0x101ff.
			assertEquals(0x100ff + (i + 1 << 8), all[i + 8].getAddress());	// byte 2 is 1 for an output
			assertEquals(modules[i], all[i + 16].getClass());
		}
		// ENUMERATE_INTERNAL returns the 16 inputs and outputs.
		assertEquals(16, session.getExternalsInstance().enumerate(Device.ENUMERATE_INTERNAL).length);
		assertTrue(session.getExternalsInstance().enumerate(Device.ENUMERATE_EXTERNAL)[0] instanceof ExternalTemperature);
		assertTrue(session.getInternalsInstance().enumerate()[0] instanceof Jr310InternalInput);

		AtomicReference<Device[]> received = new AtomicReference<Device[]>();
		session.addEnumerationListener((e, list) -> received.set(list));
		// With false, enumerate returns null, and the list arrives later through the enumeration
		// listener.
		assertNull(session.getExternalsInstance().enumerate(Device.ENUMERATE_ALL, false));
		await("enumeration event", () -> received.get() != null && received.get().length == 24);
	}

	@Test
	public void oldOsOnA3xxGivesUnknownDevices() throws Exception {
		// With OS 2.13.86 on a jr310, the fb and f9 modules come back as UnknownDevice, and the fb
		// one names 2.14.17 in its text.
		DeviceStandIn old = standIn(s -> { s.m_model = "jr310"; s.m_version = "2.13.86"; s.m_modules = "fb,fd,fe,f9"; });
		JniorSession s310 = session(old);
		Device[] devices = s310.getExternalsInstance().enumerate(Device.ENUMERATE_EXTERNAL);
		assertTrue(devices[0] instanceof UnknownDevice);
		assertTrue(devices[0].toString().endsWith("Device available in OS version 2.14.17 or later"));
		assertTrue(devices[1] instanceof ExternalTypeFD);
		assertTrue(devices[2] instanceof ExternalTypeFE);
		assertTrue(devices[3] instanceof UnknownDevice);
		s310.disconnect();
		old.stop();
	}

	@Test
	public void readsTemperatures() throws Exception {
		ExternalTemperature probe = find(ExternalTemperature.class);
		module(probe).m_celsius = 25.0;
		probe.read();
		assertEquals(25.0, probe.getCelsius(), 1e-9);
		// 25 °C is 25 * 9 / 5 + 32 = 77 °F.
		assertEquals(77.0, probe.getFahrenheit(), 1e-9);

		ExternalTypeFC rtd = find(ExternalTypeFC.class);
		rtd.read();
		assertEquals(-5.2, rtd.getCelsius(3), 1e-9);
		assertEquals(70.7, rtd.getIn(2, ExternalTypeFC.FAHRENHEIT), 1e-9);
		assertEquals(65535, rtd.getIn(4), 0);	// no sensor
	}

	@Test
	public void readsAnalogInputsWithEachScale() throws Exception {
		ExternalTypeFD tenVolt = find(ExternalTypeFD.class);
		ExternalTypeFE milliamps = find(ExternalTypeFE.class);
		tenVolt.read();
		milliamps.read();
		// Before setScale, getIn returns the raw count, here 16380 for channel 2.
		assertEquals(16380, tenVolt.getIn(2), 1e-9);
		tenVolt.setScale(2, ExternalTypeFD.VOLTS);
		assertEquals(-5.0, tenVolt.getIn(2), 1e-9);
		tenVolt.setScale(4, ExternalTypeFD.PERCENTAGE);
		assertEquals(100.0, tenVolt.getIn(4), 1e-9);
		milliamps.setScale(3, ExternalTypeFE.MILLIAMPS);
		assertEquals(12.0, milliamps.getIn(3), 1e-9);
		try {
			// 7 is not a scale of the module, so setScale refuses it.
			milliamps.setScale(1, 7);
			fail();
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void writesAndReadsBackRelays() throws Exception {
		ExternalTypeFB relays = find(ExternalTypeFB.class);
		Module m = module(relays);
		// The relay changes are sent by the following write call.
		relays.close(1);
		relays.pulse(2, 1, 300);
		relays.write();
		await("written", () -> m.m_relays[0] == 1 && m.m_relays[1] == 1);
		relays.read();
		assertEquals(1, relays.getState(1));
		assertEquals(1, relays.getState(2));
		await("pulse over", () -> m.m_relays[1] == 0);
		relays.toggle(1);
		relays.open(3);
		relays.write();
		await("toggled", () -> m.m_relays[0] == 0);
		// Mask 0xc selects relays 3 and 4, and value 0x4 closes relay 3 and opens relay 4, giving
		// 0, 0, 1, 0.
		relays.setMask(0xc, 0x4);
		relays.write();
		await("mask", () -> m.m_relays[2] == 1);
		relays.read();
		assertEquals("0, 0, 1, 0", relays.toString().substring(relays.toString().lastIndexOf(": ") + 2));
		try {
			// There are only four relays, so relay 5 is refused.
			relays.close(5);
			fail();
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void writesAndReadsBackAnalogOutputs() throws Exception {
		ExternalTypeFE milliamps = find(ExternalTypeFE.class);
		// setOut takes a percentage; the expected counts here and below equal the percentage times
		// 655.2, for example 50 gives 32760.
		milliamps.setOut(2, 50.0);
		milliamps.write();
		await("written", () -> module(milliamps).m_out[1] == 32760);
		milliamps.read();
		assertEquals(32760, milliamps.getOut(2), 1e-9);

		ExternalTypeF9 dimmer = find(ExternalTypeF9.class);
		dimmer.setOut(3, 25);
		dimmer.write();
		await("dimmer", () -> module(dimmer).m_out[2] == 16380);
		dimmer.read();
		assertEquals(16380, dimmer.getOut(3), 1e-9);
		try {
			// Both out-of-range values must be refused; the dimmer cannot go above 100.
			milliamps.setOut(3, 10);
			fail();
		} catch (IllegalArgumentException e) {
		}
		try {
			dimmer.setOut(1, 100.5);
			fail();
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void subscribedModulesPushChanges() throws Exception {
		ExternalTemperature probe = find(ExternalTemperature.class);
		Vector<Double> pushed = new Vector<Double>();
		probe.addStateListener(new StateListenerAdapter() {
			public void onStateChange(EventObject e, Device source) { pushed.add(((ExternalTemperature) source).getCelsius()); }
		});
		probe.subscribe();
		assertTrue(probe.isSubscribed());
		// The pause lets the subscription take effect before the module changes.
		Thread.sleep(200);
		module(probe).m_celsius = 30.5;
		module(probe).changed();
		await("pushed temperature", () -> pushed.contains(30.5));
		probe.unsubscribe(new Device[] {probe});
		assertFalse(probe.isSubscribed());
		Thread.sleep(200);
		module(probe).m_celsius = 31.5;
		module(probe).changed();
		// The 500 ms wait gives any push time to arrive, so 31.5 must be absent afterwards.
		Thread.sleep(500);
		assertFalse(pushed.contains(31.5));
	}

	@Test
	public void unknownDevicesRefuse() throws Exception {
		UnknownDevice unknown = find(UnknownDevice.class);
		// read, write and subscribe on an UnknownDevice each throw NotYetImplementedException.
		for (int i = 0; i < 3; i++) {
			try {
				if (i == 0) unknown.read();
				else if (i == 1) unknown.write();
				else unknown.subscribe();
				fail();
			} catch (NotYetImplementedException e) {
			}
		}
	}

	@Test
	public void writesAndReadsSeveralModulesInOneCall() throws Exception {
		ExternalTypeFD tenVolt = find(ExternalTypeFD.class);
		ExternalTypeF9 dimmer = find(ExternalTypeF9.class);
		tenVolt.setOut(1, 10.0);
		dimmer.setOut(1, 20.0);
		// One call writes both modules by address: 10 percent gives 6552 and 20 percent gives
		// 13104.
		session.getExternalsInstance().write(new long[] {tenVolt.getAddress(), dimmer.getAddress()});
		await("both written", () -> module(tenVolt).m_out[0] == 6552 && module(dimmer).m_out[0] == 13104);

		ExternalTemperature probe = find(ExternalTemperature.class);
		module(probe).m_celsius = -3.25;
		session.getExternalsInstance().read(new long[] {find(ExternalTypeFA.class).getAddress(), tenVolt.getAddress(), probe.getAddress()});
		assertEquals(6552, tenVolt.getOut(1), 1e-9);
		assertEquals(-3.25, probe.getCelsius(), 1e-9);

		module(tenVolt).m_in[0] = 6552;
		long start = System.currentTimeMillis();
		probe.read(new long[] {tenVolt.getAddress()});	// an instance reading an address not its own
		// The call must return within 5 seconds and still update tenVolt's input.
		assertTrue(System.currentTimeMillis() - start < 5000);
		assertEquals(6552, tenVolt.getIn(1), 1e-9);
	}
}
