/*
 * Checks the registry helpers on one device shared by the class. Email writes retry settings;
 * EmailBlock commits, reads and clears the keys of a named or default block; and Slaving stores,
 * reads, parses and clears an output's slave entry. Assertions read the device's registry map
 * directly, so each check shows which keys a helper writes and which it leaves alone. One test
 * ends an unanswered read by interrupting its thread.
 */
package JalvoVo;

import static JalvoVo.StandInFixture.*;
import static org.junit.Assert.*;

import JalvoVo.Exceptions.RequiresRebootException;
import JalvoVo.Helpers.Email.Email;
import JalvoVo.Helpers.Email.EmailBlock;
import JalvoVo.Helpers.Slaving.Slaving;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.DeviceStandIn;

/** Jobs 18-20: e-mail settings, e-mail blocks and output slaving. */
public class RegistryHelpersTest {
	static DeviceStandIn d;
	static JniorSession session;

	@BeforeClass
	public static void connect() throws Exception {
		d = standIn(s -> {});
		session = session(d);
	}

	@AfterClass
	public static void disconnect() throws Exception {
		session.disconnect();
		d.stop();
	}

	@Test
	public void setsEmailRetries() throws Exception {
		Email email = new Email(session);
		email.setRetryCount(3);
		email.setRetryDelay(30);
		// The settings are stored as decimal strings under Email/.
		assertEquals("3", d.m_registry.get("Email/RetryCount"));
		assertEquals("30", d.m_registry.get("Email/RetryDelay"));
	}

	@Test
	public void commitsGetsAndClearsANamedBlock() throws Exception {
		EmailBlock block = new EmailBlock(session, "foobar");
		block.set("to@example.com", "Subject", "Body");
		block.setCcAddress("cc@example.com");
		block.commit();
		// A named block's keys go under Email/ followed by the block name.
		assertEquals("to@example.com", d.m_registry.get("Email/foobar/ToAddress"));
		assertEquals("Body", d.m_registry.get("Email/foobar/Message"));

		block.get();
		// Reading twice must leave the same values.
		block.get();
		assertEquals("to@example.com", block.getToAddress());
		EmailBlock fresh = new EmailBlock(session, "foobar");
		fresh.get();
		assertEquals("Subject", fresh.getSubject());
		assertEquals("cc@example.com", fresh.getCcAddress());
		assertEquals("", fresh.getBccAddress());	// never set
		assertEquals("", fresh.getMessageFile());

		d.putRegistry("Email/other/ToAddress", "keep@example.com");
		// clear must remove only this block's keys; another block's key stays.
		block.clear();
		assertFalse(d.m_registry.containsKey("Email/foobar/ToAddress") || d.m_registry.containsKey("Email/foobar/Message"));
		assertEquals("keep@example.com", d.m_registry.get("Email/other/ToAddress"));
	}

	@Test
	public void defaultBlockHasTwoNames() throws Exception {
		EmailBlock block = new EmailBlock(session, "Default");
		block.set("all@example.com", "Default subject", "Default body");
		block.commit();
		// A block named Default writes straight under Email/, and DEFAULT_BLOCK reaches the same
		// keys.
		assertEquals("all@example.com", d.m_registry.get("Email/ToAddress"));
		EmailBlock same = new EmailBlock(session, EmailBlock.DEFAULT_BLOCK);
		same.get();
		assertEquals("Default subject", same.getSubject());
		d.putRegistry("Email/RetryCount", "2");
		d.putRegistry("Email/other/ToAddress", "keep@example.com");
		same.clear();
		assertFalse(d.m_registry.containsKey("Email/ToAddress") || d.m_registry.containsKey("Email/Subject"));
		assertEquals("2", d.m_registry.get("Email/RetryCount"));	// the settings and named blocks beside it stay
		assertEquals("keep@example.com", d.m_registry.get("Email/other/ToAddress"));
	}

	@Test
	public void aBlockReadEndsWhenInterrupted() throws Exception {
		d.m_unanswered = 0x0b;	// registry reads go unanswered
		AtomicBoolean interrupted = new AtomicBoolean();
		Thread reader = new Thread(() -> {
			try {
				new EmailBlock(session, "unanswered").get();
			} catch (Exception e) {
			}
			// The interrupt flag must still be set after get returns.
			interrupted.set(Thread.currentThread().isInterrupted());
		});
		reader.setDaemon(true);
		reader.start();
		Thread.sleep(300);
		reader.interrupt();
		reader.join(2000);
		// Restoring -1 lets later tests get answers again.
		d.m_unanswered = -1;
		assertFalse(reader.isAlive());
		assertTrue(interrupted.get());
	}

	@Test
	public void slavesOutputs() throws Exception {
		Slaving slaving = new Slaving(session);
		slaving.set(1, Slaving.DIN2);
		// commit throws RequiresRebootException, yet the entry is still written, as the next
		// assertion shows.
		try {
			slaving.commit();
			fail();
		} catch (RequiresRebootException e) {
		}
		// A local slave is stored as localhost with empty port, user and password fields, then the
		// input name.
		assertEquals("localhost, , , , din2", d.m_registry.get("IO/Outputs/rout1/Slave"));

		slaving.set(2, "peer-host", 9220, "jr", "pw", Slaving.ROUT3);
		try {
			slaving.commit();
			fail();
		} catch (RequiresRebootException e) {
		}
		Slaving read = new Slaving(session);
		read.get(2);
		assertEquals("peer-host", read.getHost());
		assertEquals(9220, read.getPort());
		assertEquals("jr", read.getUsername());
		assertEquals("pw", read.getPassword());
		assertEquals("rout3", read.getRemoteIoPoint());
		read.get(3);	// an empty entry after a full one
		assertNull(read.getHost());
		assertEquals(0, read.getPort());
		assertNull(read.getRemoteIoPoint());

		try {
			slaving.clear(2);
			fail();
		} catch (RequiresRebootException e) {
		}
		assertNull(d.m_registry.get("IO/Outputs/rout2/Slave"));

		Slaving four = new Slaving();
		// Four fields fill host, port, user and password and leave the remote point null.
		four.parse("host, 1, user, pass");
		assertEquals("pass", four.getPassword());
		assertNull(four.getRemoteIoPoint());
		four.parse("a, b");	// fewer than four fields change nothing
		assertEquals("host", four.getHost());
	}
}
