/*
 * An expansion module of the device stand-in (see DeviceStandIn): its 8-byte address ends in its
 * type byte, and its state is kept in memory. data() lays its state out as the library's class for
 * that type reads it in receive(), and write() applies the bytes as that class's getWriteBytes()
 * lays them out.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Module {
	public final long m_address;
	public final int m_type;
	public double m_celsius = 21.5;								// temperature probe 0x28 / 0x10
	public final double[] m_rtd = {20.0, 21.5, -5.2, Double.NaN};	// RTD 0xfc in C, NaN when no sensor is wired
	public final int[] m_in = {0, 16380, 32760, 65520};			// 10V 0xfd and 4-20mA 0xfe inputs, raw
	public final int[] m_out = new int[3];						// 0xfd/0xfe outputs (2) and dimmer 0xf9 (3), raw
	public final int[] m_relays = new int[4];					// 4ROUT 0xfb
	public final int[] m_panel = new int[2];					// control panel 0xfa
	private final long[] m_pulseEnd = new long[4];
	private final DeviceStandIn m_device;

	Module(DeviceStandIn device, long address) {
		m_device = device;
		m_address = address;
		m_type = (int) (address & 0xff);
	}

	/** Pushes the new state to the library if it subscribed this module. */
	public void changed() throws IOException {
		m_device.moduleChanged(this);
	}

	/** Appends the data length and the data as read by the library. */
	synchronized DeviceStandIn.Packet data(DeviceStandIn.Packet p) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		switch (m_type) {
		case 0x10:
		case 0x28:
			out.writeDouble(m_celsius);
			break;
		case 0xfb:
			out.writeByte(0);
			out.writeByte(m_relays[0] | m_relays[1] << 1 | m_relays[2] << 2 | m_relays[3] << 3);
			for (int i = 0; i < 4; i++)
				out.writeShort((int) Math.min(65535, Math.max(0, m_pulseEnd[i] - System.currentTimeMillis())));
			break;
		case 0xfc:
			for (double c : m_rtd)
				out.writeShort(Double.isNaN(c) ? 32767 : (int) Math.round(c * 10));
			break;
		case 0xfd:
		case 0xfe:
			for (int v : m_in) out.writeShort(v);
			out.writeShort(m_out[0]);
			out.writeShort(m_out[1]);
			break;
		case 0xfa:
			out.writeShort(m_panel[0]);
			out.writeShort(m_panel[1]);
			break;
		case 0xf9:
			for (int v : m_out) out.writeShort(v);
			out.write(new byte[10]);
			break;
		default:
			break;
		}
		p.s(bytes.size());
		p.out.write(bytes.toByteArray());
		return p;
	}

	/** Applies written bytes: 4ROUT mask, states and pulse times; analog and dimmer outputs. */
	synchronized void write(DataInputStream in) throws IOException {
		switch (m_type) {
		case 0xfb: {
			int mask = in.readUnsignedByte(), states = in.readUnsignedByte();
			for (int i = 0; i < 4; i++) {
				int duration = in.readUnsignedShort();
				if ((mask & 1 << i) == 0) continue;
				m_relays[i] = states >> i & 1;
				if (duration > 0) {
					final int channel = i, end = 1 - m_relays[i];
					m_pulseEnd[i] = System.currentTimeMillis() + duration;
					Thread t = new Thread(() -> {
						try {
							Thread.sleep(duration);
							synchronized (this) { m_relays[channel] = end; }
							changed();
						} catch (Exception e) {
						}
					});
					t.setDaemon(true);
					t.start();
				}
			}
			break;
		}
		case 0xfd:
		case 0xfe:
			m_out[0] = in.readUnsignedShort();
			m_out[1] = in.readUnsignedShort();
			break;
		case 0xf9:
			for (int i = 0; i < 3; i++) {
				int v = in.readUnsignedShort();
				if (v != 0) m_out[i] = v - 1;	// the library sends each level plus one
			}
			break;
		default:
			break;
		}
		changed();
	}
}
