package JalvoVo.Devices;

import JalvoVo.Exceptions.CommandTimeoutException;
import JalvoVo.Exceptions.InvalidStateException;
import JalvoVo.Exceptions.NotLoggedInException;
import JalvoVo.Exceptions.NotYetConnectedException;
import JalvoVo.JniorSession;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public abstract class Jr310InternalOutput extends Jr310InternalDevice
{
	public static final int COMMAND_CLOSE = 1;
	public static final int COMMAND_OPEN = 2;
	public static final int COMMAND_TOGGLE = 3;
	public static final int COMMAND_CLEAR_OUTPUT_USAGE_METER = 9;
	
	private boolean m_fromMonitorPacket = false; 	// true if monitor packet, false if request packet (request packets always have extra usage data)
	
	private Jr310InternalOutput m_lastState = null;
	
	// constructor for this class
	public Jr310InternalOutput(JniorSession session, int channel)
	{
		super(session);
		this.m_channel = channel + 1;
		m_address = (1 << 16) + (m_channel << 8) + 0xFF;
	}
	
	/**
	 * Sets the state of the relay
	 * @param state - 0 for 'open', 1 for 'close'
	 * @throws InvalidStateException - if some value other than 0 or 1 is specified
	 * @throws CommandTimeoutException 
	 * @throws NotYetConnectedException 
	 * @throws NotLoggedInException 
	 */
	public void setState(int state) throws InvalidStateException, CommandTimeoutException, NotYetConnectedException, NotLoggedInException
	{
		m_session.isLoggedIn();
		
		if(state != 0 && state != 1)
		{
			throw new InvalidStateException();
		}
		else
		{
			int testState = getState();
			int command = state;
			if(state == 0)
			{
				command = COMMAND_OPEN;
			}
			buildCommandPacket(command);
			
			if(state != testState && !m_monitorPacketsEnabled)
			{
				long start = System.currentTimeMillis();
				while(m_session.isConnected() && getState() == testState && !isCommandTimeout(start)) 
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
		}
	}
	
	/**
	 * Closes the relay
	 * @throws CommandTimeoutException 
	 * @throws NotYetConnectedException 
	 * @throws NotLoggedInException 
	 */
	public void close() throws CommandTimeoutException, NotYetConnectedException, NotLoggedInException
	{
		m_session.isLoggedIn();
		
		try
		{
			setState(CLOSED);
		}
		catch (InvalidStateException e)
		{
			e.printStackTrace(); // this should never happen
		}
	}
	
	/**
	 * Opens the relay
	 * @throws CommandTimeoutException 
	 * @throws NotYetConnectedException 
	 * @throws NotLoggedInException 
	 */
	public void open() throws CommandTimeoutException, NotYetConnectedException, NotLoggedInException
	{
		m_session.isLoggedIn();
		
		try
		{
			setState(OPEN);
		}
		catch (InvalidStateException e)
		{
			e.printStackTrace(); // this should never happen
		}
	}
	
	/**
	 * Toggles the relay
	 * @throws CommandTimeoutException 
	 * @throws NotYetConnectedException 
	 * @throws NotLoggedInException 
	 */
	public void toggle() throws CommandTimeoutException, NotYetConnectedException, NotLoggedInException
	{
		m_session.isLoggedIn();
		
		int testState = getState();
		buildCommandPacket(COMMAND_TOGGLE);
		
		
		if(!m_monitorPacketsEnabled)
		{
			long start = System.currentTimeMillis();
			while(getState() == testState && !isCommandTimeout(start)) 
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
	}
	
	/**
	 * Pulses the output for the specified milliseconds.
	 * @param milliseconds - duration of the pulse in milliseconds
	 * @throws NotYetConnectedException 
	 * @throws NotLoggedInException 
	 */
	public void pulse(int milliseconds) throws NotYetConnectedException, NotLoggedInException
	{
		m_session.isLoggedIn();
		
		buildCommandPacket(COMMAND_PULSE, milliseconds);
	}
	
	/**
	 * Clears this output usage meter
	 * @throws NotYetConnectedException 
	 * @throws NotLoggedInException 
	 */
	public void clearUsageMeter() throws NotYetConnectedException, NotLoggedInException
	{
		m_session.isLoggedIn();
		
		buildCommandPacket(COMMAND_CLEAR_OUTPUT_USAGE_METER, m_channel);
	}
	
	/**
	 * Receive a packet from the socket stream and translate it
	 * @param bais - the ByteArrayInputStream received from the socket stream
	 * @param fromMonitorPacket - true if the data comes from a monitor packet
	 */
	public void receive(ByteArrayInputStream bais, boolean fromMonitorPacket)
	{
		this.m_fromMonitorPacket = fromMonitorPacket;
		receive(bais); // remembers the packet kind, then parses with the standard receive
	}
	
	@Override
	public void receive(ByteArrayInputStream bais)
	{
		try
		{
			m_currentState = (byte)get(bais);
			
			if(m_currentState == 1)
				m_session.getInternalsInstance().m_outputStates |= 1<<(m_channel-1);
			else
				m_session.getInternalsInstance().m_outputStates &= ~(1<<(m_channel-1));
			
			if(!m_fromMonitorPacket)
			{
				m_usageMeter = getLong(bais);
				m_usageAlarm = (byte)get(bais);
			}
			
			m_monitorPacketReceived = true;
			
			if(!compareTo(m_lastState))
			{
				m_lastState = (Jr310InternalOutput)clone();
				
				fireStateChange();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
	}
	
	@Override
	public boolean compareTo(Object o)
	{
		Jr310InternalOutput temp = ((Jr310InternalOutput)o);
		if(o == null)
			return false;
		if(temp.m_currentState != m_currentState)
			return false;
		
		if(temp.m_usageMeter != m_usageMeter)
			return false;
		if(temp.m_usageAlarm != m_usageAlarm)
			return false;
		return true;
	}

	@Override
	public Object clone()
	{
		Jr310InternalOutput temp = new AbstractOutput(m_session, m_channel);
		temp.m_currentState = m_currentState;
		temp.m_usageMeter = m_usageMeter;
		temp.m_usageAlarm = m_usageAlarm;
		
		return temp;
	}
	
	@Override
	public String toString()
	{
		return "Output " + m_channel + " : " + (m_currentState == 1 ? " ON" : " OFF");
	}
	class AbstractOutput extends Jr310InternalOutput
	{
		public AbstractOutput(JniorSession session, int channel)
		{
			super(session, channel);
		}
	}
}
