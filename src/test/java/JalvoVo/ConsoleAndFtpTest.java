/*
 * Tests the SimpleFTP client and TelnetProtocol against a device from standIn, and against a bare
 * ServerSocket peer that replays scripted FTP replies. The upload test walks through connect,
 * directory changes, binary and ASCII stores, and logins, recording listener callbacks in order.
 * The peer test checks that the client closes its control connection whether login fails, the
 * server drops the link, or disconnect is called. The console test sends commands and polls the
 * collected responses for the expected text.
 */
package JalvoVo;

import static JalvoVo.StandInFixture.*;
import static org.junit.Assert.*;

import JalvoVo.Helpers.FTP.FtpListener;
import JalvoVo.Helpers.FTP.SimpleFTP;
import JalvoVo.Helpers.Telnet.TelnetListener;
import JalvoVo.Helpers.Telnet.TelnetProtocol;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.EventObject;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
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
		// The FTP port is set to 0 and then read back from d.m_ftpPort for connect; the FTP root
		// is the temporary folder that holds flash.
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
		// A failed cwd must leave the directory at /flash, which the following pwd checks.
		assertFalse(ftp.cwd("missing"));
		assertEquals("/flash", ftp.pwd());
		assertTrue(ftp.bin());
		byte[] data = new byte[10000];
		// i * 31 cast to byte gives a varying pattern, so a truncated, padded or reordered upload
		// fails the comparison.
		for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31);
		File file = folder.newFile("firmware.bin");
		Files.write(file.toPath(), data);
		assertTrue(ftp.stor(file));
		assertArrayEquals(data, Files.readAllBytes(new File(root, "flash/firmware.bin").toPath()));
		// Connect and login must come before any store event, and progress must finish at 100.
		assertEquals(java.util.Arrays.asList("connect", "login", "begin", "40%", "81%", "100%"), calls);
		assertTrue(ftp.ascii());
		assertTrue(ftp.stor(new ByteArrayInputStream("a note\r\n".getBytes()), "/note.txt", 8));
		// In ASCII mode the CRLF is written as the local line separator, so the expected text
		// depends on the OS running the test.
		assertEquals("a note" + System.lineSeparator(), new String(Files.readAllBytes(new File(root, "note.txt").toPath())));
		ftp.disconnect();
		assertEquals("disconnect", calls.lastElement());

		SimpleFTP user = new SimpleFTP();
		// The four-argument connect also logs in; a wrong password must surface as an IOException.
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
	public void ftpClosesItsControlConnection() throws Exception {
		// a refused password, a server that drops the connection, and a session ended by disconnect()
		String[][] scripts = {{"220 ready", "331 password", "530 refused"}, {}, {"220 ready", "331 password", "230 in"}};
		ExecutorService peers = Executors.newSingleThreadExecutor();
		try (ServerSocket server = new ServerSocket(0)) {
			for (String[] script : scripts) {
				Future<Boolean> closedByClient = peers.submit(() -> peer(server, script));
				SimpleFTP ftp = new SimpleFTP();
				boolean loggedIn = false;
				try {
					ftp.connect("127.0.0.1", server.getLocalPort(), "user", "pass");
					loggedIn = true;
					ftp.disconnect();
				} catch (IOException e) {
				}
				// Only the third script, whose last reply starts with 230, should leave the client
				// logged in.
				assertEquals(script.length == 3 && script[2].startsWith("230"), loggedIn);
				// A true result from the peer within 10 seconds means the client closed the socket
				// rather than the peer timing out.
				assertTrue(closedByClient.get(10, TimeUnit.SECONDS));
			}
		}
		peers.shutdown();
	}

	/** Answers the greeting and each line with the next reply, then tells whether the client closed the connection. */
	static boolean peer(ServerSocket server, String[] replies) throws IOException {
		// The 3-second read timeout turns a client that keeps the socket open into a false result
		// instead of a hang.
		try (Socket s = server.accept()) {
			s.setSoTimeout(3000);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			for (int i = 0; i < replies.length; i++) {
				// After the greeting, each reply waits for one client line, so replies pair with
				// commands in order.
				if (i > 0) in.readLine();
				s.getOutputStream().write((replies[i] + "\r\n").getBytes());
			}
			// readLine returns null only once the client closes; with an empty script the loop is
			// skipped and the peer closes the socket itself.
			while (replies.length > 0 && in.readLine() != null) {
			}
			return true;
		} catch (SocketTimeoutException e) {
			return false;
		}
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
		// Only the text up to the first two-byte character is asserted below.
		d.putRegistry("Site/Room", "Küche, 25 °C");	// characters of two bytes each
		telnet.sendCommand("reg Site/Room");
		// The responses are joined because an answer may arrive split over several GetResponse
		// calls.
		await("answer", () -> String.join("", responses).contains("Site/Room = K"));
		telnet.sendCommand("reg $SerialNumber");
		await("answer", () -> String.join("", responses).contains("$SerialNumber = " + d.m_serial));
		// The unprocessed data must begin with the latest answer, so the earlier answer has been
		// consumed.
		assertTrue(telnet.getUnprocessedData().startsWith("$SerialNumber = " + d.m_serial));
		assertFalse(lost.get());
		// bye makes the device end the session, which must reach the listener as connectionLost.
		telnet.sendCommand("bye");
		await("connection lost", lost::get);
		telnet.disconnect();
		d.stop();
	}
}
