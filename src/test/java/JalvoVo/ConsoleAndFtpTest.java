package JalvoVo;

import static JalvoVo.StandInFixture.*;
import static org.junit.Assert.*;

import JalvoVo.Helpers.FTP.FtpListener;
import JalvoVo.Helpers.FTP.SimpleFTP;
import JalvoVo.Helpers.Telnet.TelnetListener;
import JalvoVo.Helpers.Telnet.TelnetProtocol;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.EventObject;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.DeviceStandIn;

/** Jobs 21 and 22: FTP upload and the telnet console. */
public class ConsoleAndFtpTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void uploadsOverFtp() throws Exception {
		File root = folder.newFolder("device");
		new File(root, "flash").mkdir();
		DeviceStandIn d = standIn(s -> { s.m_ftpPort = 0; s.m_ftpFolder = root.getPath(); });
		Vector<String> calls = new Vector<String>();
		SimpleFTP ftp = new SimpleFTP();
		ftp.setListener(new FtpListener() {
			public void onConnect() { calls.add("connect"); }
			public void onDisconnect() { calls.add("disconnect"); }
			public void onLogin() { calls.add("login"); }
			public void onBeginStore() { calls.add("begin"); }
			public void onStoreUpdate(int percent) { calls.add(percent + "%"); }
		});
		ftp.connect("127.0.0.1", d.m_ftpPort);
		assertEquals("/", ftp.pwd());
		assertTrue(ftp.cwd("flash"));
		assertFalse(ftp.cwd("missing"));
		assertEquals("/flash", ftp.pwd());
		assertTrue(ftp.bin());
		byte[] data = new byte[10000];
		for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31);
		File file = folder.newFile("firmware.bin");
		Files.write(file.toPath(), data);
		assertTrue(ftp.stor(file));
		assertArrayEquals(data, Files.readAllBytes(new File(root, "flash/firmware.bin").toPath()));
		assertEquals(java.util.Arrays.asList("connect", "login", "begin", "40%", "81%", "100%"), calls);
		assertTrue(ftp.ascii());
		assertTrue(ftp.stor(new ByteArrayInputStream("a note\r\n".getBytes()), "/note.txt", 8));
		assertEquals("a note" + System.lineSeparator(), new String(Files.readAllBytes(new File(root, "note.txt").toPath())));
		ftp.disconnect();
		assertEquals("disconnect", calls.lastElement());

		SimpleFTP user = new SimpleFTP();
		user.connect("127.0.0.1", d.m_ftpPort, "admin", "admin");
		assertEquals("/", user.pwd());
		user.disconnect();
		try {
			new SimpleFTP().connect("127.0.0.1", d.m_ftpPort, "admin", "wrong");
			fail();
		} catch (IOException e) {
		}
		d.stop();
	}

	@Test
	public void talksToTheConsole() throws Exception {
		DeviceStandIn d = standIn(s -> s.m_telnetPort = 23);
		Vector<String> responses = new Vector<String>();
		AtomicBoolean lost = new AtomicBoolean();
		TelnetProtocol telnet = new TelnetProtocol("127.0.0.1");
		assertTrue(telnet.isConnected());
		telnet.addTelnetListener(new TelnetListener() {
			public void Message(String s) {}
			public void GetResponse(String s, boolean echo) { responses.add(s); }
			public void connectionLost(EventObject eo) { lost.set(true); }
		});
		Thread.sleep(300);
		telnet.sendCommand("reg $SerialNumber");
		await("answer", () -> String.join("", responses).contains("$SerialNumber = " + d.m_serial));
		assertTrue(telnet.getUnprocessedData().startsWith("$SerialNumber = " + d.m_serial));
		assertFalse(lost.get());
		telnet.sendCommand("bye");
		await("connection lost", lost::get);
		telnet.disconnect();
		d.stop();
	}
}
