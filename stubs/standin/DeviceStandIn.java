/*
 * Stand-in for the networked I/O controller device, for the tests and the README's example. The
 * device itself is not rebuilt: this plain program speaks the device side of the protocol exactly as
 * the JalvoVo classes write and read it (ProtocolMessage, JniorSession, Login, Registry, Request,
 * Jr310Internals and its inputs and outputs, Device and Devices/Externals), keeps its registry, I/O
 * and expansion modules in memory and computes every answer from what it is sent. It also answers
 * query.cgi over HTTP for port discovery, offers a plain line console on the telnet port, and starts
 * Apache FtpServer as its FTP server.
 */
package standin;

import JalvoVo.Encoding.CRC16;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class DeviceStandIn {
	// Settings; main() takes them as name=value arguments
	public String m_host = "127.0.0.1";			// address it listens on
	public int m_port = 9200;					// protocol port, 0 for any free port
	public int m_httpPort = -1;					// query.cgi port, -1 for none
	public int m_telnetPort = -1;				// console port (23 from main), -1 for none
	public int m_ftpPort = -1;					// FTP port, -1 for none
	public String m_ftpFolder = "target/ftp";
	public String m_dial = null;				// host:port of a SessionServer to dial instead of listening
	public String m_user = "admin";
	public String m_password = "admin";
	public String m_model = "jr410";
	public String m_version = "2.16.0";
	public String m_serial = "614070500";
	public String m_modules = "28,fb,fc,fd,fe,fa,f9,26";	// module type bytes
	public int m_writeDelay = 0;				// milliseconds a registry write takes
	public int m_unanswered = -1;				// a message id left unanswered, as by a device that doesn't reply

	/** Every I/O command received, as text such as "close 1" or "blockPulse 2 100 400". */
	public final List<String> m_commands = Collections.synchronizedList(new ArrayList<String>());
	public final Map<String, String> m_registry = new TreeMap<String, String>();
	public final List<Module> m_moduleList = new ArrayList<Module>();

	private final int[] m_inState = new int[16], m_inAlarm = new int[16], m_outState = new int[16];
	private final long[] m_inCount = new long[16];
	private int m_inputs = 8, m_outputs = 8;
	private boolean m_unsolicited = true;
	private final Map<String, Short> m_subscribedKeys = new HashMap<String, Short>();
	private final List<Long> m_subscribedModules = new ArrayList<Long>();

	private ServerSocket m_server;
	private HttpServer m_http;
	private ServerSocket m_telnet;
	private FtpServer m_ftp;
	private volatile Socket m_socket;
	private volatile boolean m_running;

	public static void main(String[] args) throws Exception {
		DeviceStandIn d = new DeviceStandIn();
		d.m_httpPort = 8080;
		d.m_telnetPort = 23;
		d.m_ftpPort = 2121;
		for (String arg : args) {
			String name = arg.substring(0, arg.indexOf('=')), value = arg.substring(arg.indexOf('=') + 1);
			switch (name) {
			case "host": d.m_host = value; break;
			case "port": d.m_port = Integer.parseInt(value); break;
			case "http": d.m_httpPort = Integer.parseInt(value); break;
			case "telnet": d.m_telnetPort = Integer.parseInt(value); break;
			case "ftp": d.m_ftpPort = Integer.parseInt(value); break;
			case "ftpFolder": d.m_ftpFolder = value; break;
			case "dial": d.m_dial = value; break;
			case "user": d.m_user = value; break;
			case "password": d.m_password = value; break;
			case "model": d.m_model = value; break;
			case "version": d.m_version = value; break;
			case "serial": d.m_serial = value; break;
			case "modules": d.m_modules = value; break;
			default: throw new IllegalArgumentException("Unknown setting " + name);
			}
		}
		d.start();
		System.out.println("Device stand-in: model " + d.m_model + " v" + d.m_version + (d.m_dial != null ? ", dialing " + d.m_dial : ", port " + d.getPort()) + ", http " + d.m_httpPort + ", telnet " + d.m_telnetPort + ", ftp " + d.m_ftpPort);
		Thread.currentThread().join();
	}

	public void start() throws Exception {
		m_running = true;
		m_registry.put("$Model", m_model);
		m_registry.put("$Version", m_version);
		m_registry.put("$SerialNumber", m_serial);
		m_registry.put("JniorServer/Login", "true");
		m_registry.put("JniorServer/Anonymous", "0");
		m_inputs = m_model.contains("412") ? 4 : m_model.contains("414") ? 12 : 8;
		m_outputs = m_model.contains("412") ? 12 : m_model.contains("414") ? 4 : 8;
		if (!m_modules.isEmpty()) {
			for (String type : m_modules.split(","))
				m_moduleList.add(new Module(this, ((long) (m_moduleList.size() + 1) << 32) | Integer.parseInt(type, 16)));
		}
		InetAddress address = InetAddress.getByName(m_host);
		if (m_dial == null) {
			m_server = new ServerSocket(m_port, 5, address);
		}
		if (m_httpPort >= 0) {
			m_http = HttpServer.create(new InetSocketAddress(address, m_httpPort), 0);
			m_http.createContext("/query.cgi", exchange -> {
				byte[] body = ("<JniorServer>" + getPort() + "</JniorServer>\r\n").getBytes(StandardCharsets.US_ASCII);
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
			m_http.start();
			m_httpPort = m_http.getAddress().getPort();
		}
		if (m_telnetPort >= 0) {
			m_telnet = new ServerSocket(m_telnetPort, 5, address);
			m_telnetPort = m_telnet.getLocalPort();
			thread(this::acceptConsoles);
		}
		if (m_ftpPort >= 0)
			startFtp();
		thread(this::serve);
	}

	public int getPort() {
		return m_server != null ? m_server.getLocalPort() : m_port;
	}

	public void stop() throws IOException {
		m_running = false;
		dropConnection();
		if (m_server != null) m_server.close();
		if (m_http != null) m_http.stop(0);
		if (m_telnet != null) m_telnet.close();
		if (m_ftp != null) m_ftp.stop();
	}

	/** Closes the current connection, as the device does on reboot; the next one is accepted or dialed. */
	public void dropConnection() throws IOException {
		Socket s = m_socket;
		if (s != null) s.close();
	}

	private static void thread(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	private void serve() {
		while (m_running) {
			try {
				if (m_dial != null) {
					String[] hostPort = m_dial.split(":");
					m_socket = new Socket(hostPort[0], Integer.parseInt(hostPort[1]));
				} else {
					m_socket = m_server.accept();
				}
				synchronized (this) {
					m_subscribedKeys.clear();
					m_subscribedModules.clear();
					m_unsolicited = true;
				}
				readFrames(new DataInputStream(m_socket.getInputStream()));
			} catch (IOException e) {
				if (m_dial != null && m_running) {
					try { Thread.sleep(500); } catch (InterruptedException ie) {}
				}
			}
		}
	}

	/** Frames are 0x01, length, CRC16 of the payload, payload; lone 0x06 heartbeat bytes are skipped. */
	private void readFrames(DataInputStream in) throws IOException {
		while (true) {
			if (in.readUnsignedByte() != 0x01) continue;
			int length = in.readUnsignedShort();
			int crc = in.readUnsignedShort();
			byte[] payload = new byte[length];
			in.readFully(payload);
			if (CRC16.crc16(payload, 0, length) != crc) continue;
			DataInputStream p = new DataInputStream(new ByteArrayInputStream(payload));
			try {
				handle(p.readUnsignedByte(), p);
			} catch (RuntimeException e) {	// such as an address it has no module for: no answer
				e.printStackTrace();
			}
		}
	}

	private synchronized void send(Packet p) throws IOException {
		byte[] payload = p.bytes.toByteArray();
		int crc = CRC16.crc16(payload, 0, payload.length);
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(1);
		frame.write(payload.length >> 8);
		frame.write(payload.length);
		frame.write(crc >> 8);
		frame.write(crc);
		frame.write(payload);
		Socket s = m_socket;
		if (s == null) return;
		OutputStream out = s.getOutputStream();
		out.write(frame.toByteArray());
		out.flush();
	}

	static String string(DataInputStream in) throws IOException {
		byte[] b = new byte[in.readUnsignedByte()];
		in.readFully(b);
		return new String(b, StandardCharsets.ISO_8859_1);
	}

	private synchronized void handle(int id, DataInputStream in) throws IOException {
		if (id == m_unanswered) return;
		switch (id) {
		case 0x7e: {	// login: user name and password, or an empty name and Base64 "user:password"
			String user = string(in), password = string(in);
			if (user.isEmpty()) {
				try {
					String pair = new String(Base64.getMimeDecoder().decode(password.trim()), StandardCharsets.ISO_8859_1);
					user = pair.substring(0, Math.max(0, pair.indexOf(':')));
					password = pair.substring(pair.indexOf(':') + 1);
				} catch (IllegalArgumentException e) {
				}
			}
			boolean ok = user.equals(m_user) && password.equals(m_password);
			send(new Packet(0x7d).b(ok ? 0x80 : 0xff));
			if (ok) sendMonitor();
			break;
		}
		case 0x0b:		// registry read
		case 0x0f: {	// registry subscribe
			int count = in.readUnsignedShort();
			Packet reply = new Packet(0x0c).s(count);
			for (int i = 0; i < count; i++) {
				short uid = in.readShort();
				String key = string(in);
				if (id == 0x0f) m_subscribedKeys.put(key, uid);
				reply.s(uid).str(m_registry.getOrDefault(key, ""));
			}
			send(reply);
			break;
		}
		case 0x12: {	// registry unsubscribe
			int count = in.readUnsignedShort();
			for (int i = 0; i < count; i++)
				m_subscribedKeys.remove(string(in));
			break;
		}
		case 0x0d: {	// registry write, an empty value removes the key
			int count = in.readUnsignedShort();
			try { Thread.sleep(m_writeDelay); } catch (InterruptedException e) {}
			for (int i = 0; i < count; i++) {
				putRegistry(string(in), string(in));
			}
			send(new Packet(0x0e).s(count));
			break;
		}
		case 0x10: {	// registry list: the names directly under the node
			String prefix = string(in) + "/";
			TreeSet<String> names = new TreeSet<String>();
			for (String key : m_registry.keySet()) {
				if (key.startsWith(prefix) && key.length() > prefix.length())
					names.add(key.substring(prefix.length()).split("/")[0]);
			}
			Packet reply = new Packet(0x11).s(names.size());
			for (String name : names) reply.str(name);
			send(reply);
			break;
		}
		case 0x0a:
			command(in.readUnsignedByte(), in);
			break;
		case 0x05: {	// requests
			int type = in.readUnsignedShort();
			if (type == 0) send(new Packet(0x06).l(System.currentTimeMillis()));
			else if (type == 1) sendMonitor(true);
			else if (type == 3) dropConnection();
			else if (type == 4 || type == 5) m_unsolicited = type == 5;
			break;
		}
		case 0x1a: {	// enumerate: 1 internal, 2 external, 3 all
			int mode = in.readUnsignedByte();
			List<Long> addresses = new ArrayList<Long>();
			if ((mode & 1) != 0) {
				for (int i = 1; i <= m_inputs; i++) addresses.add((long) (i << 8 | 0xff));
				for (int i = 1; i <= m_outputs; i++) addresses.add((long) (1 << 16 | i << 8 | 0xff));
			}
			if ((mode & 2) != 0) {
				for (Module m : m_moduleList) addresses.add(m.m_address);
			}
			Packet reply = new Packet(0x1b).b(mode).s(addresses.size());
			for (long a : addresses) reply.l(a);
			send(reply);
			break;
		}
		case 0x15: {	// read modules
			int count = in.readUnsignedShort();
			Packet reply = new Packet(0x16).s(count);
			for (int i = 0; i < count; i++) {
				long address = in.readLong();
				module(address).data(reply.l(address));
			}
			send(reply);
			break;
		}
		case 0x17: {	// write modules
			int count = in.readUnsignedShort();
			for (int i = 0; i < count; i++) {
				Module m = module(in.readLong());
				byte[] data = new byte[in.readUnsignedShort()];
				in.readFully(data);
				m.write(new DataInputStream(new ByteArrayInputStream(data)));
			}
			send(new Packet(0x18).s(count));
			break;
		}
		case 0x19:		// subscribe modules
		case 0x1c: {	// unsubscribe modules
			int count = in.readUnsignedShort();
			for (int i = 0; i < count; i++) {
				Long address = in.readLong();
				m_subscribedModules.remove(address);
				if (id == 0x19) m_subscribedModules.add(address);
			}
			break;
		}
		default:
			break;
		}
	}

	/** Stores a registry value (an empty one removes the key) and pushes it to a subscriber. */
	public synchronized void putRegistry(String key, String value) throws IOException {
		if (value.isEmpty()) m_registry.remove(key);
		else m_registry.put(key, value);
		Short uid = m_subscribedKeys.get(key);
		if (uid != null) send(new Packet(0x0c).s(1).s(uid).str(value));
	}

	private void command(int command, DataInputStream in) throws IOException {
		int channel = in.readUnsignedShort(), i = channel - 1;
		switch (command) {
		case 1: m_commands.add("close " + channel); setOutput(channel, 1); break;
		case 2: m_commands.add("open " + channel); setOutput(channel, 0); break;
		case 3: m_commands.add("toggle " + channel); setOutput(channel, 1 - m_outState[i]); break;
		case 4: m_commands.add("resetLatch " + channel); m_inAlarm[i] = 0; stateChanged(); break;
		case 5: m_commands.add("clearCounter " + channel); m_inCount[i] = 0; stateChanged(); break;
		case 6: {
			final int ms = in.readInt();
			m_commands.add("pulse " + channel + " " + ms);
			setOutput(channel, 1);
			thread(() -> {
				try {
					Thread.sleep(ms);
					setOutput(channel, 0);
				} catch (Exception e) {
				}
			});
			break;
		}
		case 7: m_commands.add("blockPulse " + channel + " " + in.readUnsignedShort() + " " + in.readInt()); break;
		case 8: m_commands.add("clearInputUsage " + channel); break;
		case 9: m_commands.add("clearOutputUsage " + channel); break;
		case 10: m_commands.add("blockSet " + channel + " " + in.readUnsignedShort()); break;
		default: break;
		}
	}

	public synchronized int getOutput(int channel) {
		return m_outState[channel - 1];
	}

	public synchronized void setOutput(int channel, int state) throws IOException {
		m_outState[channel - 1] = state;
		stateChanged();
	}

	/** Sets an input the way wiring would: a rising edge adds to its count and latches its alarm. */
	public synchronized void setInput(int channel, boolean on) throws IOException {
		int i = channel - 1;
		if (on && m_inState[i] == 0) {
			m_inCount[i]++;
			m_inAlarm[i] = 1;
		}
		m_inState[i] = on ? 1 : 0;
		stateChanged();
	}

	private void stateChanged() throws IOException {
		if (m_unsolicited) sendMonitor();
	}

	private void sendMonitor() throws IOException {
		sendMonitor(false);
	}

	/** Monitor packet: channels 1-8; an external monitor packet carries 9-16 when the model has them. */
	private synchronized void sendMonitor(boolean requested) throws IOException {
		Packet p = new Packet(0x01).str(m_model + " v" + m_version);
		for (int i = 0; i < 8; i++)
			p.b(m_inState[i]).b(m_inAlarm[i]).i((int) m_inCount[i]).b(0).b(0);
		for (int i = 0; i < 8; i++)
			p.b(m_outState[i]);
		send(p.l(System.currentTimeMillis()));
		if (m_inputs > 8 || m_outputs > 8) {
			p = new Packet(0x02).b(Math.max(0, m_inputs - 8));
			for (int i = 8; i < m_inputs; i++)
				p.b(m_inState[i]).b(m_inAlarm[i]).i((int) m_inCount[i]).b(0).b(0);
			p.b(Math.max(0, m_outputs - 8));
			for (int i = 8; i < m_outputs; i++)
				p.b(m_outState[i]);
			send(p.l(System.currentTimeMillis()));
		}
	}

	public synchronized Module module(long address) {
		for (Module m : m_moduleList) {
			if (m.m_address == address) return m;
		}
		throw new IllegalArgumentException("No module " + Long.toHexString(address));
	}

	/** Pushes a subscribed module's new state. */
	synchronized void moduleChanged(Module m) throws IOException {
		if (m_subscribedModules.contains(m.m_address))
			send(m.data(new Packet(0x16).s(1).l(m.m_address)));
	}

	/** The console on the telnet port: a greeting, a prompt and an answer to each line. */
	private void acceptConsoles() {
		while (m_running) {
			try {
				final Socket s = m_telnet.accept();
				thread(() -> console(s));
			} catch (IOException e) {
				return;
			}
		}
	}

	private void console(Socket s) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
			OutputStream out = s.getOutputStream();
			out.write(("Device stand-in console, serial " + m_serial + "\r\n> ").getBytes(StandardCharsets.US_ASCII));
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				String answer;
				if (line.equals("bye")) {
					out.write("Connection Terminated\r\n".getBytes(StandardCharsets.US_ASCII));
					break;
				} else if (line.startsWith("reg ")) {
					synchronized (this) { answer = line.substring(4) + " = " + m_registry.getOrDefault(line.substring(4), ""); }
				} else if (line.equals("io")) {
					StringBuilder b = new StringBuilder("inputs ");
					synchronized (this) {
						for (int i = 0; i < m_inputs; i++) b.append(m_inState[i]);
						b.append(" outputs ");
						for (int i = 0; i < m_outputs; i++) b.append(m_outState[i]);
					}
					answer = b.toString();
				} else {
					answer = "unknown command: " + line;
				}
				out.write((answer + "\r\n> ").getBytes(StandardCharsets.UTF_8));	// registry values may hold any character
			}
			s.close();
		} catch (IOException e) {
		}
	}

	/** Apache FtpServer on its port, serving the folder to anonymous and the configured user, both writing. */
	private void startFtp() throws Exception {
		File folder = new File(m_ftpFolder).getAbsoluteFile();
		folder.mkdirs();
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		for (String name : new String[] {"anonymous", m_user}) {
			BaseUser user = new BaseUser();
			user.setName(name);
			user.setPassword(name.equals("anonymous") ? null : m_password);
			user.setHomeDirectory(folder.getPath());
			user.setAuthorities(Collections.singletonList(new WritePermission()));
			users.save(user);
		}
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress(m_host);
		listener.setPort(m_ftpPort);
		factory.addListener("default", listener.createListener());
		factory.setUserManager(users);
		m_ftp = factory.createServer();
		m_ftp.start();
		m_ftpPort = factory.getListener("default").getPort();
	}

	/** A payload under construction, written big-endian as the library's ProtocolMessage reads it. */
	static class Packet {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);

		Packet(int id) throws IOException { b(id); }
		Packet b(int v) throws IOException { out.writeByte(v); return this; }
		Packet s(int v) throws IOException { out.writeShort(v); return this; }
		Packet i(int v) throws IOException { out.writeInt(v); return this; }
		Packet l(long v) throws IOException { out.writeLong(v); return this; }
		Packet str(String v) throws IOException {
			byte[] b = v.getBytes(StandardCharsets.ISO_8859_1);
			out.writeByte(b.length);
			out.write(b);
			return this;
		}
	}
}
