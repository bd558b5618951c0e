/*
 * Base for internal I/O channels: it holds a channel's cached state, usage meter and usage alarm,
 * and builds and sends command packets for that channel. getState() returns the cached state at
 * once while monitor packets are on. Otherwise it first asks the internals instance for a monitor
 * packet and waits for a subclass's receive to set m_monitorPacketReceived.
 * setEnableMonitorPackets records the choice and sends request 5 to turn monitor packets on or
 * request 4 to turn them off. Any IOException from sending surfaces as NotYetConnectedException.
 */
package JalvoVo.Devices;

import JalvoVo.Exceptions.CommandTimeoutException;
import JalvoVo.Exceptions.NotLoggedInException;
import JalvoVo.Exceptions.NotYetConnectedException;
import JalvoVo.JniorSession;

import java.io.IOException;

/**
 * This class defines basic functionality the states of internal inputs.
 * and send the different commands supported by internal inputs.
 */
public abstract class Jr310InternalDevice extends Device
{
	// Command types
	public static final int COMMAND = 0x0a;
	public static final int COMMAND_PULSE = 0x06;
	public static final int COMMAND_BLOCK_PULSE = 0x07;
	
	// Statuses	
	protected boolean m_monitorPacketsEnabled = true;
	/**
	 * Set by a subclass's receive when a state packet is parsed; getState clears it before each
	 * poll and waits for it.
	 */
	protected boolean m_monitorPacketReceived = false;

	public byte m_currentState = 0;
	public long m_usageMeter = 0;
	public byte m_usageAlarm = 0;
	
	public Jr310InternalDevice(JniorSession session) { super(session); }
	
	public int getChannel()	{ return ( m_channel ); }
		
	/**
	 * Get the state of the pin.  0 = low, 1 = high
	 *
	 */
	public int getState() throws CommandTimeoutException, NotYetConnectedException
	{
		// if the monitor packet flag is not on, trigger a state update packet
		if (! m_monitorPacketsEnabled)
		{
			// Cleared before the request so that a flag left over from an earlier packet cannot
			// end the wait early.
			m_monitorPacketReceived = false;
			m_session.getInternalsInstance().requestMonitorPacket();
			
			long start = System.currentTimeMillis();
			// The wait ends on reply, disconnect or timeout; in each case the cached
			// m_currentState is returned, whether or not it was refreshed.
			while (m_session.isConnected() && ! m_monitorPacketReceived && ! isCommandTimeout(start))
			{
				try { Thread.sleep(50); } 
				catch (InterruptedException e) {}
			}			
		}
	
		return ( m_currentState );
	}
		
	/**
	 * Enumerate Jr310InternalInput and return complete array of enumerated devices on a Jr
	 *
	 */
	public Device[] enumerate() throws CommandTimeoutException, NotYetConnectedException, NotLoggedInException
	{
		return ( m_session.enumerate(ENUMERATE_INTERNAL) );
	}

	/* Timed events */
	public void setEnableMonitorPackets(boolean enable) throws NotYetConnectedException
	{
		m_monitorPacketsEnabled = enable;
		if (enable)
			m_session.getRequestInstance().buildRequestPacket(5);
		else
			m_session.getRequestInstance().buildRequestPacket(4);
	}

	protected void buildCommandPacket(int type) throws NotYetConnectedException
	{
		buildCommandPacket(type, 0);
	}
	
	protected void buildCommandPacket(int type, int value) throws NotYetConnectedException
	{
		// Only the first pos bytes are sent: a pulse on channel 3 sends 0x0a, 0x06, the channel as
		// a short, then the 4-byte duration, 8 bytes in all; any other type sends just the first
		// 4.
		byte[] packet = new byte[8];
		int pos = 0;
		
		packet[pos++] = (byte)Jr310InternalDevice.COMMAND;
		packet[pos++] = (byte)type;
		packet = setShort(packet, pos, (short)m_channel); pos+=2;

		if (type == COMMAND_PULSE)
		{
			packet = setInt(packet, pos, value); pos+=4;
		}
				
		try { send(packet, 0, pos); }
		catch (IOException e) { throw new NotYetConnectedException(); }			
	}

	protected void buildCommandPacket(int type, int onTime, int onDuty, int offDuty) throws NotYetConnectedException
	{
		byte[] packet = new byte[8];
		int pos = 0;
		
		packet[pos++] = (byte)Jr310InternalDevice.COMMAND;
		packet[pos++] = (byte)type;
		// These two bytes carry onTime and onDuty where the other overload puts the channel; the
		// casts keep only the low 8 bits, so 300 becomes 44.
		packet[pos++] = (byte)onTime;
		packet[pos++] = (byte)onDuty;

		if (type == COMMAND_BLOCK_PULSE)
		{
			packet = setInt(packet, pos, offDuty); pos+=4;
		}
				
		try { send(packet, 0, pos); }
		catch (IOException e) { throw new NotYetConnectedException(); }		
	}

}
