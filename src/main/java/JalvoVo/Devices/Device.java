package JalvoVo.Devices;

import JalvoVo.Devices.Externals.ExternalTemperature;
import JalvoVo.Devices.Externals.ExternalTypeF9;
import JalvoVo.Devices.Externals.ExternalTypeFA;
import JalvoVo.Devices.Externals.ExternalTypeFB;
import JalvoVo.Devices.Externals.ExternalTypeFC;
import JalvoVo.Devices.Externals.ExternalTypeFD;
import JalvoVo.Devices.Externals.ExternalTypeFE;
import JalvoVo.Exceptions.CommandTimeoutException;
import JalvoVo.Exceptions.NotLoggedInException;
import JalvoVo.Exceptions.NotYetConnectedException;
import JalvoVo.Exceptions.NotYetImplementedException;
import JalvoVo.Helpers.Debug.Debug;
import JalvoVo.Helpers.Features;
import JalvoVo.JniorSession;
import JalvoVo.Listeners.EnumerationListener;
import JalvoVo.Listeners.StateListener;
import JalvoVo.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Vector;

public abstract class Device extends ProtocolMessage implements Cloneable 
{
	private final static boolean DEBUG = false;
	
	private final static int DEVICE_TIMEOUT = 30000;

	// Related Protocol commands
	public final static int SEND_READ_DEVICES 		= 0x15;
	public final static int RECV_READ_DEVICES		= 0x16;	
	public final static int SEND_WRITE_DEVICES		= 0x17;	
	public final static int RECV_WRITE_DEVICES		= 0x18;
	public final static int RECV_ENUMERATE 			= 0x1b;
	public final static int SEND_ENUMERATE			= 0x1a;
	public final static int SEND_SUBSCRIBE_DEVICES	= 0x19;
	public final static int SEND_UNSUBSCRIBE_DEVICES= 0x1c;

	// Enumeration
	public final static int ENUMERATE_INTERNAL = 1;
	public final static int ENUMERATE_EXTERNAL = 2;
	public final static int ENUMERATE_ALL = 3;

	// Board I/Os
	public final static int LOW = 0;
	public final static int HIGH = 1;

	public final static int OPEN = 0;
	public final static int CLOSED = 1;
		
	// Class attributes
	protected long m_address;	
	protected String m_hexAddress;
	protected int m_channel;
	protected String m_description;
		
	// Lists
	protected Vector m_stateListeners = new Vector();
	protected Vector m_enumerationListeners = new Vector();

	private long[] m_deviceAddresses = null;
	
	private volatile boolean m_enumerationReceived = false;
	private boolean m_subscribed = false;
	private volatile boolean m_readDeviceReceived = false;

	/* Constructor */
	public Device(JniorSession session)
	{
		super(session);

	}

	public Device(JniorSession session, long address)
	{
		super(session);
		m_address = address;
		m_hexAddress = "0000000000000000" + Long.toHexString(address).toUpperCase();
		m_hexAddress = m_hexAddress.substring(m_hexAddress.length() - 16);		
	}
	
	public long getAddress() { return ( m_address ); }
	
	public String getHexAddress() { return ( m_hexAddress.toUpperCase() ); }
	
	public boolean isSubscribed() { return ( m_subscribed ); }
	
	public boolean compareTo(Object otherDevice) { return ( true ); }
	
	public void addStateListener(StateListener stateListener)
	{
			if (stateListener == null) return;
			for (int i = 0 ; i < m_stateListeners.size() ; i++)	// check the list for duplicate listeners
			{
					if (((StateListener)m_stateListeners.elementAt(i)).equals(stateListener)) return;
			}
			m_stateListeners.add(stateListener);
	}

	public void addEnumerationListener(EnumerationListener enumerationListener)
	{
			if (enumerationListener == null) return;
			for (int i = 0 ; i < m_enumerationListeners.size() ; i++)	// check the list for duplicate listeners
			{
					if (((EnumerationListener)m_enumerationListeners.elementAt(i)).equals(enumerationListener)) return;
			}
			m_enumerationListeners.add(enumerationListener);
	}

	/**
	 * Complete device enumeration using enumerate(int enumerationMode, bool expectEnumerationReceipt)
	 *
	 * @return Array of devices available on the currently connected Jr
	 */
	public Device[] enumerate() throws CommandTimeoutException, NotYetConnectedException, NotLoggedInException
	{
		return ( enumerate(ENUMERATE_ALL) );
	}	
	
	/**
	 * Complete device enumeration using enumerate(int enumerationMode, bool expectEnumerationReceipt)
	 *
	 * @param enumerationMode 1 for internal devices, 2 for external, 3 for both
	 * @return Array of devices available on the currently connected Jr
	 */
	public Device[] enumerate(int enumerationMode) throws CommandTimeoutException, NotYetConnectedException, NotLoggedInException
	{
		return ( enumerate(enumerationMode, true) );
	}

	/**
	 * Enumerate the device
	 * 
	 * @param enumerationMode 1 for internal devices, 2 for external, 3 for both
	 * @param waitForEnumerationResponse Should the call be synchronous, blocking until the command gets a reply from the Jr
	 * @return Array of devices available on the currently connected Jr
	 */
	public Device[] enumerate(int enumerationMode, boolean waitForEnumerationResponse) throws CommandTimeoutException, NotYetConnectedException, NotLoggedInException
	{
		m_session.isLoggedIn();
		
		long start = System.currentTimeMillis(); 

		byte[] enumPacket = new byte[2];
		int pos = 0;
		enumPacket[pos++] = (byte) SEND_ENUMERATE;
		enumPacket[pos++] = (byte) enumerationMode;
		
		try 
		{
			m_enumerationReceived = false;	// force the enumeration to false in the case that this is being called multiple times
			send(enumPacket);				// send the enumeration request packet
			
			if (waitForEnumerationResponse)
			{								// wait for the result from the Jr
				start = System.currentTimeMillis();  
				while ( m_session.isConnected() && ! m_enumerationReceived && !isCommandTimeout(start, DEVICE_TIMEOUT) )
				{
					Thread.sleep(50);		// processor friendly wait method					      	
				}
			} 
		} 
		catch (InterruptedException e) {Thread.currentThread().interrupt();} 
		catch (IOException e) {throw new NotYetConnectedException();}
								
		return ( getDeviceArray() );
	}

	/**
	 * Look up the devices of the last received enumeration
	 *
	 * @return Array of enumerated devices, or null if no enumeration was received
	 */
	private Device[] getDeviceArray()
	{
		Device[] deviceArray = null;
		if (m_enumerationReceived)
		{							// the enumeration was received	
			deviceArray = new Device[m_deviceAddresses.length];			// create a new device array and fill in the devices received			
			for (int i = 0 ; i < m_deviceAddresses.length ; i++)
			{	
				deviceArray[i] = (Device)m_session.getDevices().get(new Long(m_deviceAddresses[i]));
			}
		}
		return ( deviceArray );
	}
		
	/**
	 * The simple response methods for devices.  Any of the non-simple response methods must be implemented
	 * in the individual devices that support them
	 *
	 * Build the subscribe request
	 */
	public void subscribe() throws NotYetConnectedException, NotYetImplementedException	
	{
		subscribe(new long[] {m_address});
	}

	/**
	 * Subscribe to the set of devices in Devices array
	 *
	 * @param devices array of devices to be subscribed to
	 */
	public void subscribe(Device[] devices) throws NotYetConnectedException, NotYetImplementedException
	{
		long[] addresses = new long[devices.length];				// create an address array from the device array
		
		for (int i = 0 ; i < devices.length ; i++)
		{
			if (devices[i] != null) addresses[i] = devices[i].getAddress();
		}
		
		subscribe(addresses);
	}
		
	/**
	 * Build the subscription request packet for the addresses present in subs[].
	 *
	 * @param subs Address array to subscribe to
	 */
	public void subscribe(long[] subs) throws NotYetConnectedException, NotYetImplementedException
	{
		byte[] packet = new byte[3 + subs.length * 8];
		int pos = 0;

		packet[pos++] = (byte) SEND_SUBSCRIBE_DEVICES;
        packet = setShort(packet, pos, (short) subs.length); pos+=2;

		// now iterate through the subscription addresses, add the address to the packet and set them to be subscribed
		for (int i = 0; i < subs.length; i++)
		{
			packet = setLong(packet, pos, subs[i]); pos+=8;
			Long deviceKey = new Long(subs[i]);
			Hashtable devicesHash = m_session.getDevices();
			if (devicesHash == null || devicesHash.get(deviceKey) == null)
			{
				Debug.log(Long.toHexString(subs[i]) + " returned null for hashtable or device");
			}
			Device subscribedDevice = (Device)devicesHash.get(deviceKey);
			if (subscribedDevice != null) subscribedDevice.m_subscribed = true;
		}

		try { send(packet, 0, pos); }
		catch (IOException e) { throw new NotYetConnectedException(); }
	}
		
	/**
	 * Build an unsubscribe request
	 */
	public void unsubscribe(Device[] devices) throws NotYetConnectedException, NotYetImplementedException
	{
		long[] addresses = new long[devices.length];		// create an address array for all the enumerated devices
		
		for (int i = 0 ; i < devices.length ; i++)
		{
			addresses[i] = devices[i].getAddress();
		}
		
		unsubscribe(addresses);
	}
		
	/**
	 * Unsubscribe the Devices in unsubs[].
	 *
	 * @param unsubs Address array to unsubscribe
	 */
	public void unsubscribe(long[] unsubs) throws NotYetConnectedException, NotYetImplementedException
	{
		byte[] packet = new byte[3 + unsubs.length * 8];
		int pos = 0;

		packet[pos++] = (byte) SEND_UNSUBSCRIBE_DEVICES;
        packet = setShort(packet, pos, (short) unsubs.length); pos+=2;

        // now iterate through the addresses to unsubscribe, add them to the packet and set the Device as unsubscribed
		for (int i = 0; i < unsubs.length; i++)
		{
			packet = setLong(packet, pos, unsubs[i]); pos+=8;
			Device thisDevice = (Device)m_session.getDevices().get(new Long(unsubs[i]));
			if (thisDevice != null) thisDevice.m_subscribed = false;
		}

		try { send(packet, 0, pos); }
		catch (IOException e) { throw new NotYetConnectedException(); }
	}

	/**
	 * Read this device's state by build a read device request for this device
	 */
	public void read() throws NotYetConnectedException, NotYetImplementedException, CommandTimeoutException
	{
		read(new long[] {m_address});
	}

	/**
	 * Read the state of all devices provided in the address array
	 *
	 * @param subs Addresses to read
	 */
	public void read(long[] subs) throws CommandTimeoutException, NotYetConnectedException
	{
		long start;
		Device handler = m_session.getExternalsInstance();	// the reply for every address reaches the session's handler

		byte[] packet = new byte[3 + subs.length * 8];
		int pos = 0;

		packet[pos++] = (byte) SEND_READ_DEVICES;
        packet = setShort(packet, pos, (short) subs.length); pos+=2;

		// now iterate through the addresses to read, add them to the packet
		for (int i = 0; i < subs.length; i++)
		{
			packet = setLong(packet, pos, subs[i]); pos+=8;
		}

		// send the read packet, blocking read
		try { handler.m_readDeviceReceived = false; send(packet, 0, pos); }
		catch (IOException e) { throw new NotYetConnectedException(); }

		// make sure the read is successful
		try
		{
			start = System.currentTimeMillis();
			while ( m_session.isConnected() && ! handler.m_readDeviceReceived && ! isCommandTimeout(start, DEVICE_TIMEOUT) )
			{
				Thread.sleep(250);
			}
		}
		catch (InterruptedException e) { e.printStackTrace(); }
	}

	/**
	 * Build write request for all channels on a device
	 */
	public void write() throws NotYetConnectedException, NotYetImplementedException
	{
		write(new long[] {m_address});
	}

	/**
	 * Build write request for all addresses provided
	 *
	 * @param subs Addresses to write
	 */
	public void write(long[] subs) throws NotYetConnectedException
	{
		byte[] packet = new byte[65535];
		int pos = 0;

		packet[pos++] = (byte) SEND_WRITE_DEVICES;
        packet = setShort(packet, pos, (short)subs.length); pos+=2;

		// now iterate through the addresses to write, add them to the packet
		for (int i = 0; i < subs.length; i++)
		{
			packet = setLong(packet, pos, subs[i]); pos+=8;
			Device thisDevice = (Device)m_session.getDevices().get(new Long(subs[i]));
			if (thisDevice != null)
			{
					byte[] buffer = thisDevice.getWriteBytes();
					packet = setShort(packet, pos, (short)buffer.length); pos+=2;
					System.arraycopy(buffer, 0, packet, pos, buffer.length); pos+=buffer.length;
			}
		}

		try { send(packet, 0, pos); }
		catch (IOException e) { throw new NotYetConnectedException(); }
	}

	/* To be implemented by the individual devices */
	public byte[] getWriteBytes()
	{
		try
		{
			throw new NotYetImplementedException();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return ( null );
	}

	public void fireStateChange()
	{
		for (int i = 0 ; i < m_stateListeners.size() ; i++)
			((StateListener)m_stateListeners.elementAt(i)).onStateChange( new EventObject(m_session), this);
	}

	public void fireEnumerationReceived()
	{

		for (int i = 0 ; i < m_enumerationListeners.size() ; i++)
		{
			final int index = i;
			new Thread(new Runnable() {
				public void run() {
					((EnumerationListener)m_enumerationListeners.elementAt(index)).enumerationReceived( new EventObject(m_session), getDeviceArray());
				}
			}).start();

		}
	}
	
	public void receive(ByteArrayInputStream is, int messageType)
	{
		// General variables used in this method
		Device thisDevice = null;
		long address = 0;
		int elements = 0;
		
		try
		{
			switch (messageType) 
			{
				// receive a serialized copy of the selected item
				case RECV_READ_DEVICES:
					elements = getShort(is);
					for (int i = 0 ; i < elements ; i++)
					{
						address = getLong(is);
						int length = getShort(is);	// length of the device data
						thisDevice = (Device)m_session.getDevices().get(new Long(address));
						
						if (thisDevice != null)	// make sure the hashtable has the device that we're trying to pull
						{
							// the device deserializes its own data
							thisDevice.receive(is);  							
							thisDevice.m_readDeviceReceived = true;
						}
						else is.skip(length);	// an unknown device's data is passed over
					}
					m_readDeviceReceived = true;	// every read waits on this handler, whichever addresses it named
					break;
					
				// receive serialized device array
				case RECV_ENUMERATE:
					is.read();
					int devices = getShort(is);
					
					m_deviceAddresses = new long[devices];
					for (int i = 0 ; i < devices ; i++)
					{
						m_deviceAddresses[i] = getLong(is);
						
						if (! m_session.getDevices().containsKey(new Long(m_deviceAddresses[i])))
						{
							thisDevice = null;
							switch ((int)(m_deviceAddresses[i] & 0xff))
							{
								// internal I/O: byte 2 selects input (0) or output (1), byte 1 is the channel
								case 0xff:
									int channel = (int)(m_deviceAddresses[i] >> 8 & 0xff);
									switch ((int)(m_deviceAddresses[i] >> 16 & 0xff))
									{
										case 0:
											thisDevice = m_session.getInput(channel);
											break;
										case 1:
											thisDevice = m_session.getOutput(channel);
											break;
										default:
											break;
									}
									break;
								case 0x10:
								case 0x28:
									thisDevice = new ExternalTemperature(m_session, m_deviceAddresses[i]);
									break;
								/* FB Devices for JR3 models is not supported without special FB features */
								case 0xfb:
									if(m_session.getInternalsInstance().m_model.contains("jr4") || 
									   (m_session.getInternalsInstance().m_model.contains("jr3") && 
									    Features.isFeatureAvailable(Features.TYPEFB, m_session.getOsVersion())))
									{
										thisDevice = new ExternalTypeFB(m_session, m_deviceAddresses[i]);
									}
									else
									{
										thisDevice = new UnknownDevice(m_session, m_deviceAddresses[i]);
										((UnknownDevice)thisDevice).setReason(Features.getAvailVersion(Features.TYPEFB));
									}
									break;
								case 0xfc:
									thisDevice = new ExternalTypeFC(m_session, m_deviceAddresses[i]);
									break;
								/* FD Devices for JR3 models is not supported without special FD features */
								case 0xfd:
									if(m_session.getInternalsInstance().m_model.contains("jr4") || 
									   (m_session.getInternalsInstance().m_model.contains("jr3") && 
									    Features.isFeatureAvailable(Features.TYPEFD, m_session.getOsVersion())))
									{
										thisDevice = new ExternalTypeFD(m_session, m_deviceAddresses[i]);
									}
									else
									{
										thisDevice = new UnknownDevice(m_session, m_deviceAddresses[i]);
										((UnknownDevice)thisDevice).setReason(Features.getAvailVersion(Features.TYPEFD));
									}
									break;
								/* FE Devices for JR3 models is not supported without special FE features */
								case 0xfe:
									if(m_session.getInternalsInstance().m_model.contains("jr4") || 
									   (m_session.getInternalsInstance().m_model.contains("jr3") && 
									    Features.isFeatureAvailable(Features.TYPEFE, m_session.getOsVersion())))
									{
										thisDevice = new ExternalTypeFE(m_session, m_deviceAddresses[i]);
									}
									else
									{
										thisDevice = new UnknownDevice(m_session, m_deviceAddresses[i]);
										((UnknownDevice)thisDevice).setReason(Features.getAvailVersion(Features.TYPEFE));
									}
									break;
								case 0xfa:
									thisDevice = new ExternalTypeFA(m_session, m_deviceAddresses[i]);
									break;
								case 0xf9:
									if(m_session.getInternalsInstance().m_model.contains("jr4"))
									{	
										thisDevice = new ExternalTypeF9(m_session, m_deviceAddresses[i]);
									}
									else
									{
										thisDevice = new UnknownDevice(m_session, m_deviceAddresses[i]);
									}
									break;
								default:
									thisDevice = new UnknownDevice(m_session, m_deviceAddresses[i]);
									break;
							}
						
							if (thisDevice != null) m_session.getDevices().put(new Long(m_deviceAddresses[i]), thisDevice);
						}
					} // for devices...
				
					m_enumerationReceived = true;
					fireEnumerationReceived();

					break;
				
				default:
			}
		}
		catch (IOException e) { e.printStackTrace(); }	
	}

	public Object clone() { return ( null ); }
		
	public String toString() { return ( m_hexAddress ); }
}
