/*
 * Checks Registry reads, writes, folder removal, uid collisions, listing and subscriptions, and
 * the session's identity and per-model I/O counts, against a DeviceStandIn. One device and one
 * logged-in session are shared by every test: connect() opens them once and disconnect() closes
 * them once. Both the device's registry and the session's key cache therefore carry over from test
 * to test. Each test works under its own key prefix, so the order JUnit picks does not matter. The
 * identity test also starts a jr412 and a jr414 device with sessions of their own.
 */
package JalvoVo;

import static JalvoVo.StandInFixture.*;
import static org.junit.Assert.*;

import JalvoVo.Devices.Device;
import JalvoVo.Devices.Externals.ExternalTypeFB;
import JalvoVo.Listeners.RegistryListener;
import JalvoVo.Registry.Registry;
import JalvoVo.Registry.RegistryKey;
import JalvoVo.Registry.RegistryRequest;
import JalvoVo.Registry.RegistryRequestGroup;

import java.util.EventObject;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.DeviceStandIn;

/** Jobs 7-11: registry read, write, list, subscribe and the device identity. */
public class RegistryTest {
	/**
	 * Set once in connect() and used by every test, so no test may stop the device or disconnect
	 * the session.
	 */
	static DeviceStandIn d;
	static JniorSession session;
	static Registry registry;

	/**
	 * Events arrive on another thread while the test polls with await, so values is a synchronized
	 * Vector and list is volatile; each key arrives as "key=value".
	 */
	static class Received implements RegistryListener {
		final Vector<String> values = new Vector<String>();
		volatile String[] list;
		public void onRegistryKeyReceived(EventObject e, RegistryKey key) { values.add(key.getKey() + "=" + key.getValue()); }
		public void onRegistryListReceived(EventObject e, String node, String[] keys) { list = keys; }
	}

	@BeforeClass
	public static void connect() throws Exception {
		d = standIn(s -> {});
		session = session(d);
		registry = session.getRegistryInstance();
	}

	@AfterClass
	public static void disconnect() throws Exception {
		session.disconnect();
		d.stop();
	}

	@Test
	public void readsKeysWithDefaults() throws Exception {
		assertEquals(d.m_serial, registry.readRegistry("$SerialNumber"));
		// The device reports this key empty, so the "1500" compared here is the value filled in on
		// the reading side.
		assertEquals("1500", registry.readRegistry("IpConfig/MTU"));	// empty on the device: the store's default
		assertEquals("fallback", registry.readRegistry("Site/Missing", "fallback"));	// absent on the device: the given default

		d.putRegistry("Group/A", "1");
		d.putRegistry("Group/B", "2");
		// The listener is added between the two keys; the check at the end shows it still hears
		// both of them.
		RegistryRequest request = new RegistryRequest();
		Received received = new Received();
		request.addKey(registry.getRegKey("Group/A"));
		request.addRegistryListener(received);
		request.addKey(registry.getRegKey("Group/B"));
		// Putting the request in a group lets getPercentReceived be checked; with one request of
		// two keys, both replies give 100.
		RegistryRequestGroup group = new RegistryRequestGroup();
		group.add(request);
		registry.readRegistry(request);	// not blocking
		await("both keys", () -> request.getCountRemaining() == 0);
		assertEquals(100.0, group.getPercentReceived(), 0.01);
		// Listener calls can come after the remaining count reaches zero, so they get a wait of
		// their own.
		await("listener", () -> received.values.contains("Group/A=1") && received.values.contains("Group/B=2"));
	}

	@Test
	public void writesKeysAndRemovesAFolder() throws Exception {
		d.putRegistry("Slow/Key", "x");
		registry.writeRegistry("Write/One", "first");
		// The device now sleeps 300 ms before it stores the write and replies; the check just
		// below passes only if writeRegistry returned after that reply.
		d.m_writeDelay = 300;
		registry.writeRegistry("Write/Two", "second");	// waits for its own reply, not the last one's count
		assertEquals("second", d.m_registry.get("Write/Two"));
		// Later writes in this test should not wait.
		d.m_writeDelay = 0;
		// This changes only the cached key object; the read below still returns the device's
		// "first".
		registry.getRegKey("Write/One").setValue("changed locally");
		assertEquals("first", registry.readRegistry("Write/One"));

		registry.writeRegistry("IpConfig/MTU", "1500");	// the default goes out empty: the device keeps its default
		// The device removes a key when it is written an empty value.
		assertFalse(d.m_registry.containsKey("IpConfig/MTU"));

		registry.writeRegistry("Folder/a", "1");
		registry.writeRegistry("Folder/b", "2");
		registry.writeRegistry("Folders/c", "3");
		// "Folders/c" shares the text "Folder" but lies outside the folder, so it must survive.
		registry.removeFolder("Folder");
		assertFalse(d.m_registry.containsKey("Folder/a") || d.m_registry.containsKey("Folder/b"));
		assertEquals("3", d.m_registry.get("Folders/c"));
	}

	@Test
	public void keysWhoseUidsCollideAreStoredOnce() throws Exception {
		d.putRegistry("Site/Alpha", "one");	// "Site/Alpha" and "Site/ahhu" hash to the same uid
		d.putRegistry("Site/ahhu", "two");
		// Reading "Site/Alpha" first caches it under the uid that "Site/ahhu" also maps to.
		assertEquals("one", registry.readRegistry("Site/Alpha"));
		RegistryRequest request = new RegistryRequest();
		request.addKey(registry.getRegKey("Site/ahhu"));
		request.addKey(registry.getRegKey("Site/ahhu"));	// a second object for the key, taken before the first is stored
		registry.readRegistry(request, false, true);
		int stored = 0;
		// Both request entries name "Site/ahhu", yet getAll must hold one object for it.
		for (Object key : registry.getAll()) {
			if (((RegistryKey) key).getKey().equals("Site/ahhu")) stored++;
		}
		assertEquals(1, stored);
		// Each key keeps its own value, so the collision did not let one overwrite the other.
		assertEquals("two", registry.getRegKey("Site/ahhu").getValue());
		assertEquals("one", registry.getRegKey("Site/Alpha").getValue());
	}

	@Test
	public void listsAFolder() throws Exception {
		d.putRegistry("List/x", "1");
		d.putRegistry("List/y/z", "2");
		Received received = new Received();
		// Added to the registry itself rather than to a request, so it hears the list event.
		registry.addRegistryListener(received);
		// The device lists only names directly under the node, sorted: "List/y/z" gives "y".
		assertArrayEquals(new String[] {"x", "y"}, registry.listRegistry("List", true));
		await("list event", () -> received.list != null);
		assertArrayEquals(new String[] {"x", "y"}, received.list);
	}

	@Test
	public void subscribesAndUnsubscribes() throws Exception {
		Received received = new Received();
		d.putRegistry("Sub/Key", "first");
		// The subscribe returns the current value. From then on the device pushes every
		// putRegistry of this key.
		assertEquals("first", registry.subscribeRegistry("Sub/Key", "", received));
		d.putRegistry("Sub/Key", "pushed");
		await("pushed value", () -> received.values.contains("Sub/Key=pushed"));
		assertTrue(registry.getRegKey("Sub/Key").isSubscribed());

		RegistryRequest request = new RegistryRequest();
		request.addKey(registry.getRegKey("Sub/Key"));
		registry.unsubscribeRegistry(request);
		assertFalse(registry.getRegKey("Sub/Key").isSubscribed());
		// The unsubscribe gets no reply, so this pause lets it reach the device before the next
		// put.
		Thread.sleep(200);
		d.putRegistry("Sub/Key", "not pushed");
		// Time for a push to arrive, were one sent, before checking that none came.
		Thread.sleep(500);
		assertFalse(received.values.contains("Sub/Key=not pushed"));
	}

	@Test
	public void readsTheIdentityAndTheModelsIoCounts() throws Exception {
		// "2.16.0" is the device's default version; the name below equals its serial number.
		assertEquals("2.16.0", session.getOsVersion().toString());
		assertEquals(d.m_serial, session.getSerialNumber());
		assertEquals(d.m_serial, session.getName());

		// A jr412 has 4 inputs and 12 outputs, and a jr414 the reverse.
		DeviceStandIn d412 = standIn(s -> s.m_model = "jr412");
		JniorSession s412 = session(d412);
		assertEquals(4, s412.getInternalsInstance().INPUTS);
		assertEquals(12, s412.getInternalsInstance().OUTPUTS);
		// 4 inputs, 12 outputs and the 8 modules in the default module list. Inputs fill 0-3 and
		// outputs 4-15, so index 15 is output 12. Modules start at 16, so index 17 is the second,
		// of type fb.
		Device[] devices = s412.enumerate();
		assertEquals(4 + 12 + 8, devices.length);
		assertSame(s412.getOutput(12), devices[15]);
		assertTrue(devices[17] instanceof ExternalTypeFB);
		s412.disconnect();
		d412.stop();

		DeviceStandIn d414 = standIn(s -> s.m_model = "jr414");
		JniorSession s414 = session(d414);
		assertEquals(12, s414.getInternalsInstance().INPUTS);
		assertEquals(4, s414.getInternalsInstance().OUTPUTS);
		s414.disconnect();
		d414.stop();
	}
}
