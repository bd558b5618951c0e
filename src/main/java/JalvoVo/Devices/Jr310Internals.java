/*
 * Keeps a session's view of a JR310's internal and expansion channels and sends their commands.
 * Packets from the session arrive through receive, which parses the header fields and then hands
 * each channel object its slice of the stream in a fixed order, so channel state is updated in
 * place. In listen mode the device pushes packets; in request mode getState asks for one and polls
 * until it arrives. The same class is the base of the channel objects, which reuse its state
 * fields, its command builders and m_channel.
 */
package JalvoVo.Devices;

import JalvoVo.Exceptions.CommandTimeoutException;
import JalvoVo.Exceptions.NotLoggedInException;
import JalvoVo.Exceptions.NotYetConnectedException;
import JalvoVo.Helpers.Version;
import JalvoVo.JniorSession;
import JalvoVo.Listeners.StateListener;
import JalvoVo.Registry.Registry;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.EventObject;

/**
 * An interface to interact with the internal inputs and outputs of a JR310
 */
public abstract class Jr310Internals extends Device
{
	/**
	 * Values for receive's type argument: a full monitor packet or one that carries only expansion
	 * channels.
	 */
	public static final int RECV_MONITOR = 1;
	public static final int RECV_EXTERNAL_MONITOR = 2;
	public static final int COMMAND = 0x0A;
	public static final int COMMAND_CLOSE = 1;
	public static final int COMMAND_OPEN = 2;
	public static final int COMMAND_TOGGLE = 3;
	public static final int COMMAND_RESET_INPUT_LATCH = 4;
	public static final int COMMAND_CLEAR_INPUT_COUNTER = 5;
	public static final int COMMAND_PULSE = 6;
	public static final int COMMAND_BLOCK_PULSE = 7;
	public static final int COMMAND_CLEAR_INPUT_USAGE_METER = 8;
	public static final int COMMAND_CLEAR_OUTPUT_USAGE_METER = 9;
	public static final int COMMAND_BLOCK_SET = 10; 
	
    public static final int	MONITOR_PACKET	= 1;
    public static final int	INPUT			= 0;
    public static final int OUTPUT			= 1;
    
	/**
	 * True means packets are listened for; false means getState must request one and wait for it.
	 */
	protected boolean m_monitorPacketsEnabled = true;
	/**
	 * Set by a channel's receive and cleared by getState before a request, so getState can tell
	 * when a fresh packet has been parsed.
	 */
	protected boolean m_monitorPacketReceived = false;
	
	private String m_softwareVersion;
	public String m_model;
	public Version m_osVersion;
	
	private Jr310InternalInput[] m_inputs = null;
	private Jr310InternalOutput[] m_outputs = null;
	public long m_currentTime;
	
	// Inputs and outputs, etc.
	public byte m_currentState = 0;
	public long m_usageMeter = 0;
	public byte m_usageAlarm = 0;
	
	// device specific constants go here
	public int INPUTS = 8;
	/**
	 * Bit masks with bit channel-1 per channel; outputs keep m_outputStates in step as their
	 * packets are parsed.
	 */
	public int m_inputStates;
	public int OUTPUTS = 8;
	public int m_outputStates;
	
	public Jr310Internals(JniorSession session)
	{
		super(session);
		init();
	}
	
	public void init()
	{
		// The arrays are built only when the runtime class is that nested session class; for any
		// other subclass they stay null, and setEnableMonitorPackets, getInput and getOutput would
		// then fail.
		if(getClass().getName().equals("JalvoVo.JniorSession$AbstractInternals"))
		{
			// The null checks keep a second init call from replacing channel objects that
			// listeners may already hold.
			if(m_inputs == null)
			{
				m_inputs = new Jr310InternalInput[16];
				
				for(int i=0;i<16;i++)
				{
					// The index is 0-based; the channel constructor adds 1, so slot 0 reports
					// channel 1.
					m_inputs[i] = new AbstractInput(m_session, i);
				}
			}
			
			if(m_outputs == null)
			{
				m_outputs = new Jr310InternalOutput[16];
				
				for(int i=0;i<16;i++)
				{
					m_outputs[i] = new AbstractOutput(m_session, i);
				}
			}
		}
	}
	
	public int getChannel()
	{
		return m_channel;
	}
	
	public int getState() throws CommandTimeoutException, NotYetConnectedException
	{
		if(!m_monitorPacketsEnabled)
		{
			// The flag must be cleared before the request, or a packet parsed earlier would end
			// the wait at once.
			m_monitorPacketReceived = false;
			requestMonitorPacket();
			long start = System.currentTimeMillis();
			// Polls every 50 ms and stops on a parsed packet, a lost connection or
			// isCommandTimeout; in both the wait and listen cases the last stored state is
			// returned.
			while(m_session.isConnected() && !m_monitorPacketReceived && !isCommandTimeout(start))
			{
				try
				{
					Thread.sleep(50);
				}
				catch (InterruptedException e)
				{
					
				}
			}

		}
		return m_currentState;
	}
	
	@Override
	public Device[] enumerate() throws CommandTimeoutException, NotYetConnectedException, NotLoggedInException
	{
		return m_session.enumerate(ENUMERATE_INTERNAL);
	}
	
	/**
	 * Sets whether or not the JniorSession should request monitor packets(if false) or listen for them(if true).
	 * @param enable
	 * @throws NotYetConnectedException 
	 */
	public void setEnableMonitorPackets(boolean enable) throws NotYetConnectedException
	{
		m_monitorPacketsEnabled = enable;
		// All 16 slots, expansion ones included, are switched so each channel's getState follows
		// the same mode.
		for(int i=0;i<16;i++)
		{
			m_inputs[i].m_monitorPacketsEnabled = enable;
			m_outputs[i].m_monitorPacketsEnabled = enable;
		}
		// Code 5 is sent when listening is enabled and code 4 when it is disabled.
		if(enable)
			m_session.getRequestInstance().buildRequestPacket(5);
		else
			m_session.getRequestInstance().buildRequestPacket(4);
	}
	
	public void blockPulseRelay(int channel, int onTime, int offTime) throws NotYetConnectedException, NotLoggedInException
	{
		m_session.isLoggedIn();
		
		// Layout: command, subcommand, 2-byte channel, 2-byte on time, 4-byte off time, which
		// fills all 10 bytes.
		byte[] bytes = new byte[10];
		int offset = 0;
		
		bytes[offset++] = COMMAND;
		bytes[offset++] = COMMAND_BLOCK_PULSE;
		bytes = setShort(bytes, offset, (short)channel);
		offset += 2;
		bytes = setShort(bytes, offset, (short)onTime);
		offset += 2;
		bytes = setInt(bytes, offset, offTime);
		offset += 4;
		
		try
		{
			send(bytes, 0, offset);
		}
		catch(IOException e)
		{
			throw new NotYetConnectedException();
		}
	}
	
	public void blockSetRelay(int channel, int milliseconds) throws NotYetConnectedException, NotLoggedInException
	{
		m_session.isLoggedIn();
		
		// Only the first 6 bytes are sent: command, subcommand, 2-byte channel, 2-byte time;
		// milliseconds above 32767 wrap in the short cast.
		byte[] bytes = new byte[10];
		int offset = 0;
		
		bytes[offset++] = COMMAND;
		bytes[offset++] = COMMAND_BLOCK_SET;
		bytes = setShort(bytes, offset, (short)channel);
		offset += 2;
		bytes = setShort(bytes, offset, (short)milliseconds);
		offset += 2;
		
		try
		{
			send(bytes, 0, offset);
		}
		catch(IOException e)
		{
			throw new NotYetConnectedException();
		}
	}
	
	protected void buildCommandPacket(int command) throws NotYetConnectedException
	{
		// Zero is passed because the value is written only for a pulse.
		buildCommandPacket(command, 0);
	}
	
	protected void buildCommandPacket(int command, int value) throws NotYetConnectedException
	{
		byte[] bytes = new byte[8];
		int offset = 0;
		bytes[offset++] = COMMAND;
		bytes[offset++] = (byte)command;
		// m_channel is 1-based here. For pulse(500) on output 3 the bytes are 0x0A, 6, channel 3
		// as a short, then 500 as an int: 8 bytes. Any other command sends only the first 4 bytes,
		// so a value passed with it is dropped.
		bytes = setShort(bytes, offset, (short)m_channel);
		offset += 2;
		
		if(command == COMMAND_PULSE)
		{
			bytes = setInt(bytes, offset, value);
			offset += 4;
		}
		
		try
		{
			send(bytes, 0, offset);
		}
		catch(IOException e)
		{
			throw new NotYetConnectedException();
		}
	}
	
	protected void buildCommandPacket(int command, int b1, int b2, int value) throws NotYetConnectedException
	{
		byte[] bytes = new byte[8];
		int offset = 0;
		bytes[offset++] = COMMAND;
		bytes[offset++] = (byte)command;
		// b1 and b2 are each cut to one byte; the 4-byte value follows only for a block pulse.
		bytes[offset++] = (byte)b1;
		bytes[offset++] = (byte)b2;
		
		if(command == COMMAND_BLOCK_PULSE)
		{
			bytes = setInt(bytes, offset, value);
			offset += 4;
		}
		
		try
		{
			send(bytes, 0, offset);
		}
		catch(IOException e)
		{
			throw new NotYetConnectedException();
		}
	}
	
	/**
	 * Requests a monitor packet if and only if this class is using Request packets(this class will not make a request if you are listening for monitor packets);
	 * @throws NotYetConnectedException 
	 * @see Jr310Internals#setEnableMonitorPackets(boolean)
	 */
	public boolean requestMonitorPacket() throws NotYetConnectedException
	{
		return requestMonitorPacket(false);
	}
	
	/**
	 * Requests a monitor packet if this class is using Request packets or if override is set; otherwise notifies the listeners with the current state.
	 * @throws NotYetConnectedException 
	 * @see Jr310Internals#setEnableMonitorPackets(boolean)
	 */
	public boolean requestMonitorPacket(boolean override) throws NotYetConnectedException
	{
		// In listen mode nothing is sent; listeners are told straight away with the state already
		// held. m_stateListeners is read without a null check on that path.
		if(!m_monitorPacketsEnabled || override) // request explicitly when in Request-Response mode or when forced
		{
			m_session.getRequestInstance().buildRequestPacket(Jr310Internals.MONITOR_PACKET);
		}
		else
		{
			fireMonitorReceived();
		}
		
		return !m_monitorPacketsEnabled; // returns whether or not in Request-Response mode(which is also !m_monitorPacketsEnabled)
	}
	
	public Jr310InternalInput getInput(int channel) throws IllegalArgumentException
	{
		// Only channels 1 to INPUTS (8 by default) are reachable, although 16 slots exist; the
		// same holds for getOutput.
		if(channel >= 1 && channel <= INPUTS)
			return m_inputs[channel-1];
		
		throw new IllegalArgumentException("Channel Out of Range.");
	}
	
	public Jr310InternalOutput getOutput(int channel) throws IllegalArgumentException
	{
		if(channel >= 1 && channel <= OUTPUTS)
			return m_outputs[channel-1];
		
		throw new IllegalArgumentException("Channel Out of Range.");
	}
	
	/**
	 * Parses a monitor packet (internal channels) or an external monitor packet (expansion channels).
	 * @param bais
	 * @param type
	 */
	@Override
	public void receive(ByteArrayInputStream bais, int type)
	{
		try
		{
			switch(type)
			{
				case RECV_MONITOR:
				{
					m_softwareVersion = getString(bais);
					
					// For example "JR310 v1.2.3" gives model "JR310" and version "1.2.3"; a string
					// without " v" makes jrsw[1] throw an ArrayIndexOutOfBoundsException, which
					// the catch below does not handle.
					String[] jrsw = m_softwareVersion.split(" v");
					
					m_model = jrsw[0];
					m_osVersion = new Version(jrsw[1]); // splits the string and translates it into an Version object
					Registry reg = m_session.getRegistryInstance();
					reg.getRegKey("$Model").setValue(jrsw[0]);
					reg.getRegKey("$Version").setValue(jrsw[1]);
					
					// The order is part of the packet format: 8 inputs, then 8 outputs, then the
					// time. Passing true makes each output read only its state byte, not the usage
					// fields.
					for(int i=0;i<8;i++)
					{
						m_inputs[i].receive(bais, true);
					}
					for(int i=0;i<8;i++)
					{
						m_outputs[i].receive(bais, true);
					}
					
					m_currentTime = getLong(bais);
					m_session.m_lastKnownJniorTime = this.m_currentTime;
					
					if(m_stateListeners != null)
						fireMonitorReceived();
					break;
				}
				case RECV_EXTERNAL_MONITOR:
				{
					int channels_available = get(bais);
					// The count is limited to the 8 expansion slots (array length 16 minus 8
					// internal ones), so slot i+8 stays in range; a bad count ends parsing through
					// the catch, keeping channels already read.
					if(channels_available < 0 || channels_available > m_inputs.length - 8)
						throw new IOException("Invalid external input channel count: " + channels_available);
					for(int i=0;i<channels_available;i++)
						m_inputs[i+8].receive(bais, true);
					
					channels_available = get(bais);
					if(channels_available < 0 || channels_available > m_outputs.length - 8)
						throw new IOException("Invalid external output channel count: " + channels_available);
					for(int i=0;i<channels_available;i++)
						m_outputs[i+8].receive(bais, true);
					
					// Only here and in the full packet is the session's last known device time
					// updated; any other type value changes nothing.
					m_currentTime = getLong(bais);
					m_session.m_lastKnownJniorTime = this.m_currentTime;
					break;
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	public void fireMonitorReceived()
	{
		for(int i=0;i<m_stateListeners.size();i++)
		{
			((StateListener)m_stateListeners.elementAt(i))
				.onMonitorPacketReceived(new EventObject(m_session), this);
		}
	}
	
	/**
	 * Concrete subclasses let init create channel objects from the abstract channel types.
	 */
	class AbstractOutput extends Jr310InternalOutput
	{
		public AbstractOutput(JniorSession session, int channel)
		{
			super(session, channel);
		}
	}
	
	class AbstractInput extends Jr310InternalInput
	{
		public AbstractInput(JniorSession session, int channel)
		{
			super(session, channel);
		}
	}
}
