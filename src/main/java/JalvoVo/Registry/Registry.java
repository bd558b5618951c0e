/*
 * Reads, subscribes, unsubscribes, writes and lists registry entries over the session, and applies
 * the replies. Requests go out as byte packets; replies come back through receive, which matches
 * read replies to keys by their 16-bit uid in registryStore, so a key is stored before its read
 * packet is sent. The blocking variants poll state that receive updates: pending flags on keys,
 * the write confirmation count, or the list-received flag. Listeners registered here get node
 * listings; listeners on a key get its new values.
 */
package JalvoVo.Registry;

import JalvoVo.Exceptions.CommandTimeoutException;
import JalvoVo.Exceptions.NotLoggedInException;
import JalvoVo.Exceptions.NotYetConnectedException;
import JalvoVo.JniorSession;
import JalvoVo.Listeners.RegistryListener;
import JalvoVo.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.EventObject;
import java.util.Vector;

public class Registry extends ProtocolMessage{
	private static final boolean DEBUG = false;
	
	/**
	 * Request codes go in the first byte of outgoing packets; the RECV codes are the reply codes
	 * that receive switches on.
	 */
	public static final int SEND_REGISTRY_SUBSCRIBE        = 0x0f;
	public static final int SEND_REGISTRY_READ             = 0x0b;
	public static final int RECV_REGISTRY_READ             = 0x0c;
	public static final int SEND_REGISTRY_WRITE            = 0x0d;
	public static final int RECV_REGISTRY_WRITE            = 0x0e;

	public static final int SEND_REGISTRY_LIST             = 0x10;
	public static final int RECV_REGISTRY_LIST             = 0x11;
	public static final int SEND_REGISTRY_UNSUBSCRIBE      = 0x12;
	
	private static final int REGISTRY_TIMEOUT              = 30000;  // in milliseconds
	public static final String REG_JNIOR_LOGIN             = "JniorServer/Login";
	public static final String REG_ANONYMOUS               = "JniorServer/Anonymous";
	
	private RegistryStore registryStore      			   = new AbstractRegistryStore(m_session);
	/**
	 * Key count confirmed by the last RECV_REGISTRY_WRITE reply; -1 means none has arrived since
	 * writeRegistry last reset it.
	 */
	private int m_writeResponseCount                       = -1;
	
	/**
	 * Node of the most recent listRegistry call, passed to list listeners together with m_regList.
	 */
	private String listingNode                   		   = null;
	private String[] m_regList                      	   ;
	/**
	 * volatile so a flag set in receive is seen by the polling loop in listRegistry when the two
	 * run on different threads.
	 */
	private volatile boolean m_regListReceived             ;	
	private Vector m_registryListeners                     = new Vector();
	
	public Registry(JniorSession s) {
		super(s);
	}
	
	/**
	 * Ignores null and any listener equal to one already registered; these listeners hear about
	 * node listings only.
	 */
	public void addRegistryListener(RegistryListener rl)
	{
		if (rl == null) return;
		
		for (int i=0; i< m_registryListeners.size(); i++)
		{
			RegistryListener l = (RegistryListener)m_registryListeners.elementAt(i);
			if (l.equals(rl))
				return;
		}
	
		m_registryListeners.add(rl);
	}
	
	public Vector getAll() {
		return registryStore.getAll();
	}
	
	public RegistryKey getRegKey(String key) {
		return getRegKey(key, null);
	}
	
	public RegistryKey getRegKey(String key, String value) {
		return getRegKey(key, value, false);
	}
	
	/**
	 * Reuses the stored key for the path when there is one, so its uid, flags and listeners carry
	 * over; otherwise builds an unstored InternalRegistryKey with value "". A non-null value is
	 * set first and then becomes the default when setDefaultValue is true, e.g. ("X", "5", true)
	 * gives value "5" and default "5".
	 */
	public RegistryKey getRegKey(String key, String value, boolean setDefaultValue) {
		RegistryKey regKey = registryStore.getByKey(key);
		if (regKey == null) {
			regKey = new InternalRegistryKey(key);
		}
		
		if (value!=null)
			regKey.setValue(value);
		
		if (setDefaultValue) {
			regKey.setDefaultValue(value);
		}
		
		return regKey;
	}

	public void readRegistry(RegistryRequest request)
	throws CommandTimeoutException, NotYetConnectedException {
		readRegistry(request, false, false);
	}
	
	/**
	 * Stores each key, marks it pending, and flags it subscribed when subscribing, then sends one
	 * packet for all keys. With wait it polls every 250 ms until the connection drops, no key the
	 * request holds is still pending, or isCommandTimeout reports that REGISTRY_TIMEOUT has
	 * passed. An interrupt ends the wait early after its stack trace is printed.
	 */
	public void readRegistry(RegistryRequest request, boolean subscribe, boolean wait)
	throws CommandTimeoutException, NotYetConnectedException {
		RegistryKey[] key = request.getAllKeys();
		
		int len = key.length;
		int packetCode = SEND_REGISTRY_READ;
		
		try {
			packetCode = subscribe ? SEND_REGISTRY_SUBSCRIBE : SEND_REGISTRY_READ;
			
			for (int i=0; i<len; i++) {
				RegistryKey k = key[i];
				RegistryKey existing = registryStore.addKey(k);
				existing.setPending();
				if (subscribe) existing.setSubscribed(true);
				key[i] = existing;	// the stored key's uid is the one the reply carries
			}
			
			// Keys are stored before sending so that a reply arriving at once can already be
			// matched by uid in receive.
			buildReadPacket(key, packetCode);
			
			if (wait) {
				for (long start = System.currentTimeMillis(); 
					(m_session.isConnected()) 
						&& (request.getCountRemaining() > 0) 
						&& !isCommandTimeout(start, REGISTRY_TIMEOUT); ) {
					Thread.sleep(250);
				}
			}
			
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Clears each key's subscribed flag and sends their paths with the unsubscribe code; the keys
	 * stay in registryStore and nothing waits for a reply.
	 */
	public void unsubscribeRegistry (RegistryRequest request)
	throws CommandTimeoutException, NotYetConnectedException {
		RegistryKey[] key = request.getAllKeys();
		
		int len = key.length;
		int packetCode = SEND_REGISTRY_UNSUBSCRIBE;
		
		for (int i=0; i<len; i++) {
			key[i].setSubscribed(false);
		}
		
		buildReadPacket(key, packetCode);	
	}

	public String readRegistry(String node)
	throws CommandTimeoutException, NotYetConnectedException {
		return readRegistry(getRegKey(node));
	}
	
	/**
	 * The default also becomes the key's value before the read, so an empty reply, or no reply
	 * during the wait, leaves the default as the result.
	 */
	public String readRegistry(String node, String defaultValue)
	throws CommandTimeoutException, NotYetConnectedException {
		return readRegistry(getRegKey(node, defaultValue, true));
	}
	
	/**
	 * Blocks like the waiting form of readRegistry and returns whatever value the key then holds,
	 * which is its earlier value if no reply came.
	 */
	public String readRegistry(RegistryKey regKey) 
	throws CommandTimeoutException, NotYetConnectedException {
		
		RegistryRequest request = new RegistryRequest();
		request.addKey(regKey);
		readRegistry(request, false, true);
		return regKey.getValue();
	}
	
	public String[] listRegistry(String node)
	throws CommandTimeoutException, NotYetConnectedException {
		return listRegistry(node, false);
	}
	
	/**
	 * Without wait this returns right after sending, normally null because m_regList was just
	 * cleared, and the names reach listeners later through receive. With wait it polls every 100
	 * ms and returns the child names, or null if none arrived before a disconnect or timeout.
	 */
	public String[] listRegistry(String node, boolean wait)
	throws CommandTimeoutException, NotYetConnectedException {
		
		this.listingNode = node;
		
		int i = 0;		
		byte[] toSend = new byte[1024];		
		toSend[i++] = SEND_REGISTRY_LIST;
		// len counts the code byte, the node's characters and one byte after them, so only that
		// prefix of the 1024-byte buffer is sent.
		toSend = setString(toSend, i, node);
		int len = i + node.length()+1;
	
		try {			
			// Both are reset before sending so that the wait loop and the return value reflect
			// only the reply to this request.
			m_regListReceived = false;
			m_regList = null;
			send(toSend, 0, len);		

			if (wait)
			{						
				long starttimer = System.currentTimeMillis();
				while (m_session.isConnected() 
						&& m_regListReceived == false
						&& !isCommandTimeout(starttimer, REGISTRY_TIMEOUT)) {
					
					Thread.sleep(100);
				}				
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			// A failed send is reported as NotYetConnectedException.
			throw new NotYetConnectedException();
		}			
		
		return m_regList;
	}
	
	/**
	 * Layout: one code byte, a big-endian 16-bit key count, then per key a 16-bit uid and the
	 * sendString bytes of the path; unsubscribe packets leave out the uid. Two keys read as 0x0b,
	 * 0x00 0x02, uid, path, uid, path. Any IOException becomes NotYetConnectedException.
	 */
	private void buildReadPacket(RegistryKey[] k, int packetCode) 
	throws NotYetConnectedException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(128);
		DataOutputStream out = new DataOutputStream(baos);
		
		try {
			out.write(packetCode);
			out.writeShort((short)k.length);
			
			for (int i = 0; i < k.length; i++) {
				if (packetCode != SEND_REGISTRY_UNSUBSCRIBE) { 
					out.writeShort(k[i].getUid());
				}
				out.write(sendString(k[i].getKey()));
			}
			
			send(baos.toByteArray());
		} catch (IOException e) {
			throw new NotYetConnectedException();
		}
	}
	
	public String subscribeRegistry(String node, String defaultValue)
	throws CommandTimeoutException, NotYetConnectedException {
		return subscribeRegistry(node, defaultValue, null);
	}
	
	/**
	 * Builds the key with defaultValue as both value and default, attaches l to that key alone,
	 * then subscribes, waits and returns the resulting value.
	 */
	public String subscribeRegistry(String node, String defaultValue, RegistryListener l)
	throws CommandTimeoutException, NotYetConnectedException {
		
		RegistryKey k = getRegKey(node, defaultValue, true);
		
		if (l!=null)
			k.addRegistryListener(l);
		
		return subscribeRegistry(k);
	}
	
	public String subscribeRegistry(RegistryKey regKey) 
	throws CommandTimeoutException, NotYetConnectedException {
		
		RegistryRequest request = new RegistryRequest();
		request.addKey(regKey);
		subscribeRegistry(request, true);
		return regKey.getValue();
	}
	
	
	public void subscribeRegistry(RegistryRequest request) 
	throws CommandTimeoutException, NotYetConnectedException {
		subscribeRegistry(request, false);
	}
	
	/**
	 * A subscription is a read sent with the subscribe code, with each key also flagged as
	 * subscribed.
	 */
	public void subscribeRegistry(RegistryRequest request, boolean wait) 
	throws CommandTimeoutException, NotYetConnectedException {
		readRegistry(request, true, wait);
	}
	

	public void writeRegistry(String key, String value)
	throws CommandTimeoutException, NotYetConnectedException, NotLoggedInException {
		writeRegistry(getRegKey(key, value));
	}
	
	public void writeRegistry(RegistryKey regKey)
	throws CommandTimeoutException, NotYetConnectedException, NotLoggedInException {
		RegistryRequest request = new RegistryRequest();
		request.addKey(regKey);
		writeRegistry(request, true);
	}
	
	/**
	 * Stores every key and resets m_writeResponseCount so a confirmation from an earlier write
	 * can't end this wait, then sends one packet. With wait it polls every 250 ms until a reply
	 * confirms exactly as many keys as were sent, the connection drops, or isCommandTimeout fires;
	 * a CommandTimeoutException from the wait is rethrown after the session prints its packets.
	 */
	public void writeRegistry(RegistryRequest request, boolean wait)
	throws CommandTimeoutException, NotYetConnectedException, NotLoggedInException {
		
		m_session.isLoggedIn();
		
		RegistryKey[] key = request.getAllKeys();
		
		int len = key.length;
 
		try {
			for (int i=0; i<len; i++) {
				RegistryKey k = key[i];
				registryStore.addKey(k);
			}
			
			m_writeResponseCount = -1;
			buildWritePacket(key);
			
			if (wait) {
				long start = System.currentTimeMillis();
				
					while ((m_session.isConnected()) 
							&& m_writeResponseCount != len 
							&& !isCommandTimeout(start, REGISTRY_TIMEOUT)) {
						Thread.sleep(250);
					}
			}
			
		} catch (CommandTimeoutException e) {
			m_session.printPackets();
			throw e;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Lists the folder's children with a blocking listRegistry, then writes an empty value to
	 * folder/child for each name in one blocking write.
	 */
	public void removeFolder(String folder) 
	throws CommandTimeoutException, NotYetConnectedException, NotLoggedInException {
		String[] regList = listRegistry(folder, true);
		RegistryRequest request = new RegistryRequest();
		for (int i=0; i<regList.length; i++) {
			RegistryKey regKey = getRegKey(folder+"/"+regList[i], "");
			request.addKey(regKey);
		}
		writeRegistry(request, true);
	}
	
	/**
	 * Layout: code byte, big-endian 16-bit count, then per key the sendString bytes of the path
	 * and of the value, with no uid. A key whose value "10" equals its default goes out with an
	 * empty value.
	 */
	private void buildWritePacket(RegistryKey[] k) throws NotYetConnectedException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(128);
		DataOutputStream out = new DataOutputStream(baos);
		try {
			out.write(SEND_REGISTRY_WRITE);
			out.writeShort((short)k.length);
			
			for (int i = 0; i < k.length; i++) {
				out.write(sendString(k[i].getKey()));
				
				// a value equal to the default is sent empty so the device keeps its default
				String value = k[i].getValue();
				if (value.equals(k[i].getDefaultValue()))
					value = "";
				
				out.write(sendString(value));
			}
			
			send(baos.toByteArray());
		} catch (IOException e) {
			throw new NotYetConnectedException();
		}
	}
	
	/**
	 * Parses the payload of a reply whose code has already been read. Codes other than the three
	 * RECV ones are ignored; an IOException is printed and ends parsing of that packet.
	 */
	public void receive(ByteArrayInputStream in, int packetCode) {
		try {
			int count,i;
						
			switch (packetCode) {
			
			case RECV_REGISTRY_READ:
				// Each entry is a 16-bit uid and a value: the uid finds the stored key, setValue
				// notifies its listeners, and clearPending lets waiting readers count it as
				// received.
				count = getShort(in);
				for (i = 0; i < count; i++) {
					short uid       = (short)getShort(in);
					String value      = getString(in);	
					
					RegistryKey k = registryStore.getByUid(uid);
					
					k.setValue(value);
					k.clearPending();
					
					// A $Model value ending in 312 or 412 sets 4 inputs and 12 outputs; one ending
					// in 314 or 414 sets 12 inputs and 4 outputs; other models leave the counts
					// unchanged.
					if (k.getKey().equals("$Model")) {
						if (k.getValue().endsWith("312") ||
								k.getValue().endsWith("412")) {
							m_session.getInternalsInstance().INPUTS = 4;
							m_session.getInternalsInstance().OUTPUTS= 12;
						} else if (k.getValue().endsWith("314") ||
								k.getValue().endsWith("414")) {
							m_session.getInternalsInstance().INPUTS = 12;
							m_session.getInternalsInstance().OUTPUTS= 4;
						}
					}
				}
				break;
				
			case RECV_REGISTRY_WRITE:
				int countWriteConfirmed = getShort(in);
				// writeRegistry's wait compares this count with the number of keys it sent.
				m_writeResponseCount = countWriteConfirmed;
			
				break;
				
			case RECV_REGISTRY_LIST:
				count = getShort(in);				
				m_regList = new String[count];		
				
				for (i = 0; i < count; i++) {
					m_regList[i] = getString(in);
				}
				// Set only after the array is filled, so a wait that ends on this flag sees the
				// whole list.
				m_regListReceived = true;	
				
				fireRegistryListingReceivedEvent();
				break;
				
			default:
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts one new thread per listener, each passing listingNode and m_regList as they stand
	 * when it runs, so callbacks run in no set order and off the thread that called receive.
	 */
	public void fireRegistryListingReceivedEvent()
	{		
		for (int i=0; i<m_registryListeners.size(); i++)
		{
			final int id = i;
			Thread t = new Thread(new Runnable() {
				public void run()
				{
					((RegistryListener)m_registryListeners.elementAt(id)).onRegistryListReceived(new EventObject(m_session), listingNode, m_regList);
				}
			});		
			t.start();
		}		
	}
	
	/**
	 * Inner subclass through which Registry creates its store; it only passes the session up.
	 */
	class AbstractRegistryStore extends RegistryStore {

		public AbstractRegistryStore(JniorSession s) {
			super(s);
		}
	}
	
	/**
	 * Key built for paths not yet in the store; its uid comes from getUniqueId(key), so a given
	 * path always gets the same uid, which is how read replies find it.
	 */
	class InternalRegistryKey extends RegistryKey {
		public InternalRegistryKey(String key) {
			this(key, "");
		}

		public InternalRegistryKey(String key, String value) {
			this(key, value, false);
		}

		public InternalRegistryKey(String key, String value, boolean setDefaultValue) {
			this.m_session = Registry.this.m_session;
			this.uid   = getUniqueId(key);
			this.key   = key;			
			// Runs before defaultValue is assigned, so an empty value stays empty here.
			setValue(value);
			
			if (setDefaultValue)
				defaultValue = value;
		}
	}

}
