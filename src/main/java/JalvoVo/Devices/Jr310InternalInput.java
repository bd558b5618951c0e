/*
 * Models one internal input channel: its on/off state, alarm, counter, count alarms and usage
 * meter. receive parses a state record from the stream and mirrors the on/off bit into the
 * internals' m_inputStates. It fires listeners only when the parsed values differ from the
 * snapshot kept from the last change. resetLatch, clearCounter and clearUsageMeter each send one
 * command packet for this channel.
 */
package JalvoVo.Devices;

import JalvoVo.Exceptions.NotLoggedInException;
import JalvoVo.Exceptions.NotYetConnectedException;
import JalvoVo.JniorSession;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * This abstract class defines basic functionality the states of internal inputs.
 * and send the different commands supported by internal inputs.
 */
public abstract class Jr310InternalInput extends Jr310Internals
{
	public byte m_alarmState = 0;
	public long m_count = 0;
	public byte m_countAlarm1 = 0;
	public byte m_countAlarm2 = 0;
	
	/**
	 * Set only by the two-argument receive and never reset, so later one-argument calls keep the
	 * last value.
	 */
	private boolean m_fromMonitorPacket = false;
	/**
	 * Snapshot of the values last reported to listeners; null until the first parse, so the first
	 * packet always fires.
	 */
	private Jr310InternalInput m_lastState = null;
	
	public Jr310InternalInput(JniorSession session, int channel)
	{
		super(session);
		// The 0-based channel is stored 1-based; channel 0 becomes 1 and its address (1 << 8) +
		// 0xFF = 0x1FF. That matches what Device's enumeration decodes: low byte 0xFF, channel in
		// byte 1, 0 (input) in byte 2.
		m_channel = channel + 1;
		m_address = (m_channel << 8) + 0xFF;
	}

	/*
	 * Reset a latched input
	 */
	public void resetLatch() throws NotYetConnectedException, NotLoggedInException
	{
		m_session.isLoggedIn();
		// m_channel is passed as the command's value argument.
		buildCommandPacket(COMMAND_RESET_INPUT_LATCH, m_channel);
	}

	/**
	 * Clear the input counter
	 */
	public void clearCounter() throws NotYetConnectedException, NotLoggedInException
	{
		m_session.isLoggedIn();
		buildCommandPacket(COMMAND_CLEAR_INPUT_COUNTER, m_channel);
	}
	
	/**
	 * Clear the usage meter
	 */
	public void clearUsageMeter() throws NotYetConnectedException, NotLoggedInException
	{
		m_session.isLoggedIn();
		buildCommandPacket(COMMAND_CLEAR_INPUT_USAGE_METER, m_channel);
	}
	
	/* Received packet events */
	public void receive(ByteArrayInputStream is, boolean fromMonitorPacket)
	{
		m_fromMonitorPacket = fromMonitorPacket;	// keep track of the parse type (might be differing data in the monitor/state update packets)
		receive(is);
	}
	
	/* Received packet events */
	public void receive(ByteArrayInputStream is)
	{		
		try 
		{
			// The read order must match the packet layout: state, alarm, 4-byte count, two count
			// alarms, then for state updates the 8-byte usage meter and its alarm.
			m_currentState = (byte)get(is);

			// Bit (channel - 1) of the shared mask tracks this input; channel 3 with state 1 sets
			// bit 2 (value 4).
			if (m_currentState == 1)
				m_session.getInternalsInstance().m_inputStates |= 1 << (m_channel-1);
			else
				m_session.getInternalsInstance().m_inputStates &= ~(1 << (m_channel-1));
			
			m_alarmState = (byte)get(is);
			m_count = getInt(is);
			m_countAlarm1 = (byte)get(is);
			m_countAlarm2 = (byte)get(is);
			m_monitorPacketReceived = true;

			if (! m_fromMonitorPacket)
			{
				m_usageMeter = getLong(is);	// only in the state update packet
				m_usageAlarm = (byte)get(is);
			}
					
			if (! compareTo(m_lastState))		// only fire on state change
			{
				m_lastState = (Jr310InternalInput)clone();
				fireStateChange();		
			}			
		}
		catch (IOException e) { e.printStackTrace(); }			
	}
		
	public boolean compareTo(Object o)
	{
		// Casting null is allowed, so the null check that follows still runs before any field is
		// read.
		Jr310InternalInput cmpDevice = (Jr310InternalInput)o;
		
		if (o == null) return ( false );
		
		if (cmpDevice.m_currentState != m_currentState)	return ( false );
		if (cmpDevice.m_alarmState != m_alarmState) return ( false );
		if (cmpDevice.m_count != m_count) return ( false );
		if (cmpDevice.m_countAlarm1 != m_countAlarm1) return ( false );
		if (cmpDevice.m_countAlarm2 != m_countAlarm2) return ( false );
		if (cmpDevice.m_usageMeter != m_usageMeter) return ( false );
		if (cmpDevice.m_usageAlarm != m_usageAlarm) return ( false );
		
		return ( true );
	}
		
	public Object clone()
	{
		// The copy holds exactly the seven fields compareTo checks.
		Jr310InternalInput newState = new AbstractInput(m_session, m_channel);
		
		newState.m_currentState = m_currentState;
		newState.m_alarmState = m_alarmState;
		newState.m_count = m_count;
		newState.m_countAlarm1 = m_countAlarm1;
		newState.m_countAlarm2 = m_countAlarm2;
		newState.m_usageMeter = m_usageMeter;
		newState.m_usageAlarm = m_usageAlarm;
		
		return ( newState );
	}
	
	public String toString()
	{
		return ( "Input " + m_channel + " : " + ((m_currentState == 1 ? " ON" : " OFF") + (" Count: " + m_count)) );
	}
	
	/**
	 * Concrete subclass that clone can instantiate; as an inner class, each copy keeps a reference
	 * to the input that made it.
	 */
	class AbstractInput extends Jr310InternalInput
	{
		public AbstractInput(JniorSession session, int channel) { super (session, channel); }
	}
}
