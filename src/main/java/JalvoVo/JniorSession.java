package JalvoVo;

import JalvoVo.Devices.Device;
import JalvoVo.Devices.Jr310InternalInput;
import JalvoVo.Devices.Jr310InternalOutput;
import JalvoVo.Devices.Jr310Internals;
import JalvoVo.Encoding.CRC16;
import JalvoVo.Exceptions.CommandTimeoutException;
import JalvoVo.Exceptions.NotLoggedInException;
import JalvoVo.Exceptions.NotYetConnectedException;
import JalvoVo.Helpers.Debug.Debug;
import JalvoVo.Helpers.Packet;
import JalvoVo.Listeners.ConnectionListener;
import JalvoVo.Listeners.EnumerationListener;
import JalvoVo.Listeners.LoginListener;
import JalvoVo.Listeners.PacketListener;
import JalvoVo.Listeners.ProtocolListener;
import JalvoVo.Properties.LoginProperties;
import JalvoVo.Registry.Registry;
import JalvoVo.Registry.RegistryKey;
import JalvoVo.Registry.RegistryRequest;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Date;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The JniorSession Object is responsible for managing all incoming and outgoing
 * packets. It instantiates all the classes required to handle each different
 * type of packet. This class is also responsible for keeping track of the
 * Devices and Protocol events and handles the methods that are not directly
 * associated to a specific class.
 */
public class JniorSession extends JniorConnection implements Runnable, ConnectionListener, LoginListener {

    /**
     * Current version of this API.
     */
    private static final String VERSION = "4.8.811.935";
    /**
     * Debug, set to true if you are troubleshooting all communications between
     * the JniorAPI and your JNIOR.
     */

    private static boolean DEBUG = false;
    /**
     * An array of all the messages sent and received by this JniorSession
     */
    public Vector messages = new Vector();
    /**
     * the name of this session object.
     */
    private String m_name = null;
    /**
     * a hashtable that stores all the message handlers.
     */
    private Hashtable m_messageHashtable;
    private Heartbeat heartbeat;
    private Login m_login;
    private volatile int m_loginLevel;
    private Device m_device;
    private Jr310Internals m_internals;
    private Registry m_registry;
    private Hashtable m_devices;
    private Request m_request;
    /**
     * A vector of all the attached protocol listeners
     */
    private Vector m_protocolListeners;
    /**
     * The packet listener that listens to any packet events
     */
    public PacketListener packetListener;
    /**
     * The last recorded time that the jr310 was heard from
     */
    public long m_lastKnownJniorTime;
    /**
     * How many times this JniorSession reads from the socket channel.
     */
    public int m_reads = 0;
    /**
     * The total number of bytes read by this JniorSession
     */
    public long m_totalBytesRead = 0;
    /**
     * The last time this JniorSession sent a message.
     */
    public long m_lastSent = 0;
    /**
     * The number of times this JniorSession sends a message.
     */
    public int m_writes = 0;
    /**
     * The total number of bytes sent by this JniorSession.
     */
    public long m_totalBytesSent = 0;
    /**
     * Setting this to true will display all sent and received packets for this JniorSession.
     */
    public boolean m_displayPackets = false;
    int _bytesRead = 0;
    private Thread _packetThread;

    public JniorSession() {
        m_messageHashtable = new Hashtable();
        heartbeat = null;
        m_login = null;
        m_loginLevel = Login.NOT_LOGGED_IN;
        m_device = null;
        m_internals = null;
        m_registry = null;
        m_devices = new Hashtable();
        m_request = null;
        m_protocolListeners = new Vector();
        packetListener = null;
        _packetThread = null; // Make a lock thread fo all messages.
        initSession("");
    }

    /**
     * You can set to true if you are having issues talking to JNIOR.
     *
     * @param displayPackets
     */
    public void setDisplayPackets(boolean displayPackets) {
        m_displayPackets = displayPackets;
    }

    public void setSocketChannel(SocketChannel socketChannel) {
        initSession("");
        m_loginLevel = Login.ADMIN;

        super.setSocketChannel(socketChannel);
    }


    /**
     * Re-initializes local variables to their defaults.
     *
     * @param name
     */
    private void initSession(String name) {
        //set local variables
        m_name = name;
        heartbeat = new Heartbeat(this);
        m_login = new AbstractLogin(this);
        m_device = new AbstractDevice(this);
        m_internals = new AbstractInternals(this);
        m_registry = new Registry(this);
        m_request = new Request(this);

        //set the message handlers
        m_messageHashtable.put(new Integer(Jr310Internals.RECV_MONITOR), m_internals);
        m_messageHashtable.put(new Integer(Jr310Internals.RECV_EXTERNAL_MONITOR), m_internals);
        m_messageHashtable.put(new Integer(Request.DATE_TIME_RESPONSE), m_request);
        m_messageHashtable.put(new Integer(Registry.RECV_REGISTRY_READ), m_registry);
        m_messageHashtable.put(new Integer(Registry.RECV_REGISTRY_WRITE), m_registry);
        m_messageHashtable.put(new Integer(Registry.RECV_REGISTRY_LIST), m_registry);
        m_messageHashtable.put(new Integer(Device.RECV_READ_DEVICES), m_device);
        m_messageHashtable.put(new Integer(Device.RECV_WRITE_DEVICES), m_device);
        m_messageHashtable.put(new Integer(Device.RECV_ENUMERATE), m_device);
        m_messageHashtable.put(new Integer(Login.RECV_LOGIN), m_login);

        addConnectionListener(this);
    }

    /**
     * Ability to add a sub-class as anther message response.
     *
     * @param msg
     * @param pm
     */
    public void attachMessageHandler(int msg, ProtocolMessage pm) {
        if (m_messageHashtable.containsKey(new Integer(msg))) {
            //already handled, keep the existing handler
        } else {
            m_messageHashtable.put(new Integer(msg), pm);
        }
    }


    public static String getVersion() {
        return VERSION;
    }

    /**
     * This function sets the static boolean DEBUG for the Protocol package.
     *
     * @param b boolean of whether or not to display debugging data
     */
    public void setDebugging(boolean b) {
        DEBUG = b;
    }

    /**
     * This function uses a linear search to view all of the present listeners
     * and match this listener to them. If the listener is not found it is added
     * to the tail of the listener vector.
     *
     * @param pl a listener for all protocol events
     */
    public void addProtocolListener(ProtocolListener pl) {
        boolean isTheListener = false;

        //check for null object reference as parameter
        if (pl == null) {
            return;
        }

        for (int x = 0; x < m_protocolListeners.size(); x++) {
            isTheListener = ((ProtocolListener) m_protocolListeners.elementAt(x)).equals(pl);
            if (isTheListener) {
                return; //this is already a listener don't add!
            }
        }

        //add the listener since it does not yet exist
        m_protocolListeners.add(pl);
    }

    public void setPacketListener(PacketListener pl) {
        packetListener = pl;
    }

    /**
     * This method will return a Version object of the hardware named by the
     * JniorSession object calling this method. If no version is stored locally
     * it is taken from the registry, which may be read from the JNIOR.
     */
    public JalvoVo.Helpers.Version getOsVersion() {
        JalvoVo.Helpers.Version v = getInternalsInstance().m_osVersion;

        if (v == null) {
            RegistryKey vKey = getRegistryInstance().getRegKey("$Version", "");

            if (vKey.getValue().equals("")) {
                try {
                    v = new JalvoVo.Helpers.Version(m_registry.readRegistry(vKey));
                } catch (CommandTimeoutException e) {
                    e.printStackTrace();
                } catch (NotYetConnectedException e) {
                    e.printStackTrace();
                }
            } else {
                v = new JalvoVo.Helpers.Version(vKey.getValue());
            }
        }

        return v;
    }

    public String getSerialNumber() {
        String sn = null;
        RegistryKey vKey = getRegistryInstance().getRegKey("$SerialNumber", "");

        if (vKey.getValue().equals("")) {
            try {
                sn = m_registry.readRegistry(vKey);
            } catch (CommandTimeoutException e) {
                e.printStackTrace();
            } catch (NotYetConnectedException e) {
                e.printStackTrace();
            }
        } else {
            sn = vKey.getValue();
        }

        return sn;
    }

    public String getName() {
        if (m_name == null || m_name.equals("")) {
            return getSerialNumber();
        }

        return m_name;
    }


    public Jr310Internals getInternalsInstance() {
        return this.m_internals;
    }

    public Device getExternalsInstance() {
        return m_device;
    }

    public void addEnumerationListener(EnumerationListener el) {
        m_device.addEnumerationListener(el);
    }

    public Device[] enumerate() throws CommandTimeoutException, NotYetConnectedException, NotLoggedInException {
        return enumerate(Device.ENUMERATE_ALL);
    }

    public Device[] enumerate(int enumerationMode) throws CommandTimeoutException, NotYetConnectedException, NotLoggedInException {
        return m_device.enumerate(enumerationMode);
    }

    public Registry getRegistryInstance() {
        return this.m_registry;
    }

    public boolean isLoggedIn() throws NotYetConnectedException, NotLoggedInException {
        if (isConnected()) {
            //this socket object is actually connected
            if (m_loginLevel != Login.NOT_LOGGED_IN && m_loginLevel != Integer.MIN_VALUE) {
                return true;
            } else {
                return false; //not logged in
            }
        } else {
            // this is NOT connected so throw an exception
            throw new NotYetConnectedException();
        }
    }

    public int getAnonymousStatus() throws CommandTimeoutException, NotYetConnectedException {
        return m_login.getAnonymousStatus();
    }

    public int login(LoginProperties lp) throws NotYetConnectedException {
        return login(lp, null);
    }

    public int login(LoginProperties lp, LoginListener ll) throws NotYetConnectedException {
        m_loginLevel = Integer.MIN_VALUE; //default until we actually know what the heck our login level is.

        try {
            m_login.addLoginListener(this);
            m_login.addLoginListener(ll);
            m_login.login(lp);

            if (ll == null || ll == this) {
                long start = System.currentTimeMillis();
                while (m_loginLevel == Integer.MIN_VALUE && isConnected() && System.currentTimeMillis() - start < 30 * 1000) {
                    Thread.currentThread().sleep(250);       //blocks this thread until the login packet is processed, the link drops or 30 seconds pass
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return m_loginLevel;
    }

    public void setLoginProperties(LoginProperties lp) {
        m_login.setLoginProperties(lp);
    }

    public LoginProperties getLoginProperties() {
        return m_login.getLoginProperties();
    }

    public void setUnsolicitedMessages(boolean b) throws NotYetConnectedException, NotLoggedInException {
        isLoggedIn();
        m_internals.setEnableMonitorPackets(b);
    }

    public void reboot() throws NotYetConnectedException, NotLoggedInException {
        isLoggedIn();
        m_request.buildRequestPacket(Request.REQUEST_REBOOT);
    }

    public Jr310InternalInput getInput(int num) {
        return m_internals.getInput(num);
    }

    public Jr310InternalOutput getOutput(int num) {
        return m_internals.getOutput(num);
    }

    public Hashtable getDevices() {
        return m_devices;
    }

    public Request getRequestInstance() {
        return m_request;
    }

    /**
     * This creates the threads (one per listener) to auto execute the event
     * handler and then return processor control back to this JniorSession's
     * execution.
     */
    public void fireProtocolReadEvent() {
        if (DEBUG) {
            Debug.log("Reads: " + m_reads + " Total Bytes Read: " + m_totalBytesRead);
        }

        for (int x = 0; x < m_protocolListeners.size(); x++) {
            final int pos = x;

            (new Thread(new Runnable() {
                public void run() {
                    ((ProtocolListener) m_protocolListeners.elementAt(pos)).onBytesRead(new EventObject(JniorSession.this), m_reads, m_totalBytesRead);
                }
            })).start();
        }
    }

    /**
     * This creates the threads (one per listener) to auto execute the event
     * handler and then return processor control back to this JniorSession's
     * execution.
     */
    public void fireProtocolWriteEvent() {
        if (DEBUG) {
            Debug.log("Write: " + m_writes + " Total Bytes Written: " + m_totalBytesSent);
        }

        for (int x = 0; x < m_protocolListeners.size(); x++) {
            final int pos = x;

            (new Thread(new Runnable() {
                public void run() {
                    ((ProtocolListener) m_protocolListeners.elementAt(pos)).onBytesSent(new EventObject(JniorSession.this), m_writes, m_totalBytesSent);
                }
            })).start();
        }
    }

    private boolean readPacket(ByteBuffer byteBuffer, int start, int limit) {
        //get header information

        boolean status = true;

        int length = limit - start;


        if (length > 5) {

            byteBuffer.position(start);
            byteBuffer.mark();

            byte header = byteBuffer.get();
            if (header == 0x01) {
                int size = byteBuffer.getShort() & 0xFFFF;
                short recv_crc = byteBuffer.getShort();


                // wait for the rest of the payload
                if ((limit - byteBuffer.position()) < size) {
                    Debug.log("Packet payload not fully read");
                    byteBuffer.reset();
                    return true;

                }


                final byte[] payload = new byte[size];

                try {
                    byteBuffer.get(payload);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                int calc_crc = CRC16.crc16(payload, 0, size);


                if (recv_crc == (short) calc_crc) {

                    Packet packet = new Packet("<");
                    packet.time = System.currentTimeMillis();
                    packet.bytes = new byte[size + 5];
                    packet.bytes[0] = 0x01;
                    packet.bytes[1] = (byte) (size >> 8);
                    packet.bytes[2] = (byte) size;
                    packet.bytes[3] = (byte) (recv_crc >> 8);
                    packet.bytes[4] = (byte) recv_crc;
                    System.arraycopy(payload, 0, packet.bytes, 5, size);

                    if (m_displayPackets) {
                        messages.add(packet);
                        Debug.log(packet);
                    }

                    if (packetListener != null) {
                        packetListener.OnPacket(new EventObject(this), packet);
                    }


                    // Runs methods in a syncronized fashion. Threads in Java do not rung in a specific order in themselves.
                    // While 1 thread is running another thread could be waiting when it shouldn't...

                    if (_packetThread != null) {
                        try {
                            _packetThread.join();
                        } catch (InterruptedException ex) {
                            Logger.getLogger(JniorSession.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }

                    _packetThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ByteArrayInputStream in = new ByteArrayInputStream(payload);
                            int msg = in.read();

                            if (DEBUG) Debug.log("Message Read: " + msg);
                            //handle each packet here
                            if (m_messageHashtable.containsKey(new Integer(msg))) {
                                ((ProtocolMessage) m_messageHashtable.get(new Integer(msg))).receive(in, msg);
                            }
                        }
                    });

                    _packetThread.start();
                }
            } else {
                Debug.log("Not correct header byte " + Integer.toHexString(header) + " " + (char) header);
                status = false;
            }

        }

        // reset buffer
        if (((limit - byteBuffer.position()) > 5)) {

            readPacket(byteBuffer, byteBuffer.position(), limit);

        }
        else if (limit == byteBuffer.position()) {
            byteBuffer.position(0);

        }
        else {
            byteBuffer.position(limit);
        }

        return status;
    }


    public void listen() {
        (new Thread(new Runnable() {
            public void run() {
            }
        })).start();
    }

    public void run() {

        /**
         * Set while the start of a packet has been found
         */
        boolean psync = false;

        /**
         * Size
         */
        short psize = 0;
        int capacity = 65535;

        int index = 0; // cursor position
        int limit = 0; // amount of data read in buffer
        int read = 0; // bytes returned by the last read
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(capacity);
        byteBuffer.order(ByteOrder.BIG_ENDIAN); // specify ByteOrder
        while (isConnected()) {
            try {
                Thread.currentThread().sleep(50);
                heartbeat.sendHeartbeat();
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            try {
                m_selector.select(30 * 1000);

                Set selectedKeys = m_selector.selectedKeys();

                if (selectedKeys.size() == 0) {
                    continue;
                } else {

                    SelectionKey key = (SelectionKey) selectedKeys.toArray()[0];

                    if (!key.isValid()) {
                        Debug.log("Socket shutdown");
                    }


                    if (key.isReadable()) {
                        read = m_socketChannel.read(byteBuffer);
                        _bytesRead = _bytesRead + read;

                        limit = byteBuffer.position();

                        m_reads++;
                        m_totalBytesRead += read;

                        fireProtocolReadEvent();

                        if (read == -1) {
                            Debug.log("JNIOR Closed the remote connection.");
                            try {
                                disconnect(true);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        continue;
                    }
                }

                if ((read == 0) && (byteBuffer.position() == 0)) {
                    continue;
                }

                // find the start of a packet
                byteBuffer.position(index);
                if (!psync && byteBuffer.get() != 0x01) {
                    index++;
                    byteBuffer.position(limit);
                    continue;
                }

                // handle reading of single packet

                // set flag
                psync = true;

                psize = byteBuffer.getShort();


                // Read packet info to make sure not to exceed
                if (!(limit - (byteBuffer.position() + 2) >= (psize & 0xFFFF))) {
                    // reset buffer
                    byteBuffer.position(limit);
                    continue;
                }

                if (!readPacket(byteBuffer, index, limit)) {
                    if (index < limit) {
                        index++;
                    }
                }
                else {
                    // set flag
                    psync = false;
                }


            } catch (EOFException eof) {
                eof.printStackTrace();
                try {
                    disconnect(true);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (IOException ioe) {

                ioe.printStackTrace();

                try {
                    disconnect(true);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if ((System.currentTimeMillis() - m_lastSent) > 30 * 1000) {
                        if (DEBUG) {
                            Debug.log("Sent heartbeat @ " + (new Date()).toString());
                        }

                        ByteBuffer bbuff = ByteBuffer.allocateDirect(1);
                        bbuff.put((byte) 0x6);
                        m_socketChannel.write(bbuff);
                        m_lastSent = System.currentTimeMillis();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
                byteBuffer.reset();
                byteBuffer.flip();
            }
        }


        Debug.log("Socket Listener Closed.");
    }

    // Implementations for a Connection Listener
    public void onConnectionAttempt(EventObject e, boolean nonBlocking) {
    }

    public void onConnectionSuccess(EventObject e, boolean b) {
        (new Thread(this)).start();

        // automatically resubscribe to previous subscribed content
        if (b) {
            try {
                Vector keys = m_registry.getAll();
                RegistryRequest subs = new RegistryRequest();

                for (int x = 0; x < keys.size(); x++) {
                    RegistryKey key = (RegistryKey) keys.get(x);

                    if (key.isSubscribed()) {
                        subs.addKey(key);
                    }
                }

                m_registry.subscribeRegistry(subs);
            } catch (NotYetConnectedException e1) {
                e1.printStackTrace();
            } catch (CommandTimeoutException e1) {
                e1.printStackTrace();
            }

            try {
                Enumeration enumer = m_devices.elements();

                while (enumer.hasMoreElements()) {
                    Device dev = (Device) enumer.nextElement();

                    if (dev.isSubscribed()) {
                        //send the sub packet again! (gotta watch for duplicates here!)
                        dev.subscribe();
                    }
                }
            } catch (NotYetConnectedException e1) {
                e1.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    public void onConnectionFailed(EventObject e) {
    }

    public void onConnectionLost(EventObject e, boolean mustReconnect) {
    }

    public void onQueryForPortAttempt(EventObject e) {
    }

    public void onQueryForPortSuccess(EventObject e, int port) {
    }

    public void printPackets() {
        for (int i = 0; i < messages.size(); i++) {
            Debug.log(messages.get(i));
        }
    }

    class AbstractInternals extends Jr310Internals {
        public AbstractInternals(JniorSession session) {
            super(session);
        }
    }

    class Heartbeat extends ProtocolMessage {
        public Heartbeat(JniorSession session) {
            super(session);
        }

        public void sendHeartbeat() {
            try {
                if ((System.currentTimeMillis() - m_lastSent) > 1000 * 60) {
                    if (DEBUG) {
                        Debug.log("Sent heartbeat @ " + (new Date()).toString());
                    }

                    //send heartbeat
                    send(new byte[]{(byte) 0x6}, false);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NotYetConnectedException e) {
                e.printStackTrace();
            }
        }
    }

    class AbstractDevice extends Device {
        public AbstractDevice(JniorSession session) {
            super(session);
        }
    }

    class AbstractLogin extends Login {
        public AbstractLogin(JniorSession session) {
            super(session);
        }
    }

    /*****************************************************************************
     * EVENT: a login packet was sent to a JNIOR.
     *
     *****************************************************************************/
    @Override
    public void onLoginSent(EventObject e, LoginProperties lp) {

    }

    /*****************************************************************************
     * EVENT: you are logged into a JNIOR.
     *
     *****************************************************************************/
    @Override
    public void onLoginSuccess(EventObject e, LoginProperties lp) {
        m_loginLevel = lp.getLoginLevel();
    }

    /*****************************************************************************
     * EVENT: attempted login to a JNIOR failed.
     *
     *****************************************************************************/
    @Override
    public void onLoginFailed(EventObject e, LoginProperties lp) {
        m_loginLevel = Login.NOT_LOGGED_IN;
    }
}
