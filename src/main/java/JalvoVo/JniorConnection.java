package JalvoVo;

import JalvoVo.Helpers.Debug.Debug;
import JalvoVo.Listeners.ConnectionListener;
import JalvoVo.Properties.ConnectionProperties;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Date;
import java.util.EventObject;
import java.util.Vector;

public abstract class JniorConnection {
	
	public static final int OUTGOING = 0;
	public static final int INCOMING = 1;
	
	private final Vector<ConnectionListener> m_connectionListeners = new Vector<ConnectionListener>();
	protected SocketChannel m_socketChannel; // The channel on which we'll connect.
	private String m_host; // The host we were asked to connect to
	private int m_port; // The port we were asked to connect to

	private String m_codebase; // The base URL
	
	//defaults m_connectionProperties
	private ConnectionProperties m_connectionProperties = new ConnectionProperties("", 0);

	protected Selector m_selector = null; // The selector we'll be monitoring

	private boolean m_cancel = false; // To stop a re-connection
	
	private int direction = OUTGOING;
	
	private Thread retryThread;
	
	protected JniorConnection(){
		
	}
	
	public String getHost() {
		return m_host;
	}
	
	public int getPort() {
		return m_port;
	}
	
	public int getDirection(){
		return(direction);
	}
	
	/**
	 * Set codebase to reference http for query.cgi.  Such as "http://host"
	 * @param codebase
	 */
	public void setCodebase(String codebase){
		m_codebase = codebase;
	}
	
	public void setSocketChannel(SocketChannel socketChannel){
		m_socketChannel = socketChannel;
		
		try {
			m_socketChannel.configureBlocking(false);
		} catch (IOException e) {
			e.printStackTrace();
		}

		direction = INCOMING;
		m_host = socketChannel.socket().getInetAddress().getHostAddress();
		m_port = socketChannel.socket().getPort();
		
		// Register an interest in read events.
		registerSelector();
		
		m_connectionProperties.setRetryCount(0);
		
		fireConnectionSuccessEvent(false);
	}
	
	/**
	 * Add a connection listener
	 * @param listener
	 */
	public void addConnectionListener(ConnectionListener listener){
		for(int i=0; i < m_connectionListeners.size(); i++){
			if( m_connectionListeners.elementAt(i).equals( listener )){
				return;
			}
		}
		
		m_connectionListeners.add(listener);
	}
	
	/**
	 * Returns the current connection properties
	 * @return ConnectionProperties
	 */
	public ConnectionProperties getConnectionProperties(){
		return m_connectionProperties;
	}
	
	/**
	 * Determines if string is an ip address
	 * @param str
	 * @return true if it is an ip address
	 */
    private static boolean isIpAddress(String str)
    {
    	String regex = "^[\\d]{1,3}\\.[\\d]{1,3}\\.[\\d]{1,3}\\.[\\d]{1,3}$";
    	
    	return (str.matches(regex));
    }
	
	private static SocketChannel createSocketChannel(String hostAddr, int port) {
		  // Create a non-blocking socket channel
		  SocketChannel sChannel = null;
		  try {
			sChannel = SocketChannel.open();
		    sChannel.configureBlocking(false);
		    
		    // Send a connection request to the server; this method is nonblocking
		    if( !isIpAddress(hostAddr) ){
		    	InetAddress inetAddress = InetAddress.getByName(hostAddr);
		    	hostAddr = inetAddress.getHostAddress();
		    }
		    Debug.log("Connect to "+ hostAddr + ":" + port);
		    try{
		    sChannel.connect(new InetSocketAddress(hostAddr, port));
		    }catch(ClosedByInterruptException e){
		    	Debug.log(new Date().toString());
		    	e.printStackTrace();
		    	return(null);
		    }
		    
		    if(sChannel!=null){
			    while (!sChannel.finishConnect()) {
			    	try {
						Thread.sleep(250);
				    	} catch (InterruptedException e) {
						e.printStackTrace();
				    	}
			    }
			    
			    while(!sChannel.isConnected()){
			    	try {
						Thread.sleep(250);
			    	} catch (InterruptedException e) {
						e.printStackTrace();
			    	}
			    }
		    }
		  } catch (IOException e) {
			  System.err.println(e.getMessage());
			  e.printStackTrace();
			  try { if (sChannel != null) sChannel.close(); } catch (IOException e2) {}
			  sChannel = null;
		  }
		  
		  return sChannel;
	  }
	
	/**
	 * Set the connection properties
	 * @param connectionProperties
	 */
	public void setConnectionProperties(ConnectionProperties connectionProperties){
		m_connectionProperties = connectionProperties;
	}

	/**
	 * Connect with the previously set connection properties
	 * @throws NullPointerException
	 */
	public void connect() throws NullPointerException{
		if(m_connectionProperties == null){
			throw new NullPointerException("Connection Properties not set, use setConnectionProperties(CP) to set the properties before calling this method.");
		}else{
			connect(m_connectionProperties);
		}
	}
	
	/**
	 * Connect with the supplied the connection properties.
	 * @param connectionProperties
	 * @return True if connection successful.
	 */
	public boolean connect(ConnectionProperties connectionProperties){
		m_cancel = false;
		return connect(connectionProperties, false);
	}
	
	/**
	 * Connect with the supplied connection properties.  Declares connection as a re-connection.
	 * @param connectionProperties
	 * @param isReconnection true if a re-conection.
	 * @return True if connection successful.
	 */
	public boolean connect(ConnectionProperties connectionProperties, boolean isReconnection) {
		this.m_connectionProperties = connectionProperties;
		return(connect(connectionProperties.getHostAddress(), connectionProperties.getPort(), isReconnection));
	}

	/** 
	 * Initiate a connection to the server and handle any problems that 
	 * might arise.
	 * @param hostAddr
	 * @param port
	 * @param reconnect true if a re-conection.
	 * 
	 * @return True if connection successful.
	 */
	private boolean connect(final String hostAddr, final int port, final boolean reconnect) {
		if(retryThread != null){
			retryThread = null;
		}
		m_host = hostAddr;
		m_port = port;
		
		if (m_port <= 0 ){
			m_port = queryPort();
		}
		
		fireConnectionAttemptEvent();
		
		try {
			m_socketChannel = createSocketChannel(m_host, m_port);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (isConnected()) {
			m_connectionProperties.resetRetriesLeft(); // Reset the expected counter
			registerSelector();
			if (m_cancel) return false;
			
			fireConnectionSuccessEvent(reconnect);
		} else {
			// The connection failed. Do we do a retry?
			fireConnectionFailedEvent();
			
			if (m_connectionProperties.decrementRetriesLeft() > 0) {
				retryThread = new Thread(new Runnable(){
					public void run() {
						try {
							Debug.log("Wait " + m_connectionProperties.getRetryTimeout());
							Thread.sleep(m_connectionProperties.getRetryTimeout());
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (m_cancel) return;
						Debug.log("Retry Connection from connect");
						connect(m_connectionProperties, reconnect);
					}
				});
				Debug.log("Start reconnect timer");
				retryThread.start();
			}
		}
		
		return isConnected();
	}
	
	/**
	 * Disconnect and discard resources.
	 * @throws IOException
	 */
	public void disconnect() throws IOException{
		disconnect(false);
	}
	
	/**
	 * Disconnect and discard resources.
	 * @param reconnect begins local re-connection attempt.
	 * @throws IOException
	 */
	public void disconnect(final boolean reconnect) throws IOException {
		m_cancel = !reconnect;
	    
		Debug.log("Disconnecting");
	    
	    if(retryThread != null){
			retryThread.interrupt();
			retryThread = null;
		}
	    
	    if(m_socketChannel != null){
	    	
	    	// Close the channel.
	    	try{
	    		m_socketChannel.close();
	    	}catch(IOException e){}
	    	
	    	m_socketChannel = null;
	    }
	
	    fireConnectionLostEvent(reconnect);
	    
	    if(reconnect){
		    retryThread = new Thread(new Runnable(){
				public void run() {
					try {
						Debug.log("Wait " + m_connectionProperties.getRetryTimeout());
						Thread.sleep(m_connectionProperties.getRetryTimeout());
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (m_cancel) return;
					Debug.log("Retry Connection from disconnect");
					connect(m_connectionProperties, true);
				}
			});
		    Debug.log("Start reconnect timer");
			retryThread.start();
	    }
	}
	
	/**
	 * Notifies all the JniorConnection listeners
	 */
	private void fireConnectionAttemptEvent(){
		if(m_connectionListeners != null){
			for(int i=0; i < m_connectionListeners.size(); i++){
				final int j = i;
				
				new Thread(new Runnable() {
					public void run() {
						m_connectionListeners.get(j).onConnectionAttempt(new EventObject(JniorConnection.this), m_connectionProperties.getRetryCount() != m_connectionProperties.getRetriesLeft());
					}
				}).start();
			}
		}
	}
	
	/**
	 * Notifies all the JniorConnection listeners
	 */
	private void fireConnectionSuccessEvent(final boolean reconnect){
		if(m_connectionListeners != null){
			for(int i=0; i < m_connectionListeners.size(); i++){
				final int j = i;
				
				new Thread(new Runnable() {
					public void run() {
						m_connectionListeners.get(j).onConnectionSuccess(new EventObject(JniorConnection.this), reconnect);
					}
				}).start();
			}
		}
	}
	
	/**
	 * Notifies all the JniorConnection listeners that a connection failed.
	 */
	private void fireConnectionFailedEvent(){
		if(m_connectionListeners != null){
			for(int i=0; i < m_connectionListeners.size(); i++){
				final int j = i;
				
				new Thread(new Runnable() {
					public void run() {
						m_connectionListeners.get(j).onConnectionFailed(new EventObject(JniorConnection.this));
					}
				}).start();
			}
		}
	}
	
	/**
	 * Notifies all the JniorConnection listeners
	 */
	private void fireConnectionLostEvent(final boolean reconnect){
		if(m_connectionListeners != null){
			for(int i=0; i < m_connectionListeners.size(); i++){
				final int j = i;
				
				new Thread(new Runnable() {
					public void run() {
						m_connectionListeners.get(j).onConnectionLost(new EventObject(JniorConnection.this), reconnect);
					}
				}).start();
			}
		}
	}
	
	/**
	 * Indicates if the connection is established or not.
	 * @return True if connected, otherwise false.
	 */
	public boolean isConnected() {
	    if (m_socketChannel == null)
	    	return false;
	
	    return m_socketChannel.isConnected();
	}
	
	/**
	 * Queries the controller for the currently active Jnior port
	 * @return the currently active Jnior port, or 0 if it could not be found
	 */
	private int queryPort() {
		if(m_connectionListeners != null){
			for(int i=0; i < m_connectionListeners.size(); i++){
				final int j = i;
				
				new Thread(new Runnable() {
					public void run() {
						m_connectionListeners.get(j).onQueryForPortAttempt(new EventObject(JniorConnection.this));
					}
				}).start();
			}
		}
		long time1 = System.currentTimeMillis();
	
	    if (m_codebase == null) // Default to the host we're connected to
	    	m_codebase = "http://" + m_host;
	    String urlstring = m_codebase + "/query.cgi?access";
	
	    DataInputStream dis = null;
	
	    String tag = "";
	    int i;
	    int port = 0;
	    
	    try {
	      URLConnection uc = new URL(urlstring).openConnection();
	
	      uc.connect();
	      dis = new DataInputStream(new BufferedInputStream(uc.getInputStream()));
	      String line;
	      while ( (line = dis.readLine()) != null) {
	    	Debug.log(line);
	        i = line.indexOf("<JniorServer>");
	        if (i >= 0) {
	          tag = "<JniorServer>";
	          port = Integer.parseInt(line.substring(i + tag.length(),i + tag.length() + line.substring(i + tag.length()).indexOf("</")));
	        }
	      }
	      dis.close();
	    }
	    catch (MalformedURLException mue) {
	      Debug.log("Bad URL: " + urlstring);
	    }
	    catch (IOException ioe) {
	      Debug.log("IO Error:" + ioe.getMessage());
	    }
	
	    Debug.log("Time to get port " + (System.currentTimeMillis() - time1));
	    
	    final int finalPort = port;
	    if(m_connectionListeners != null){
			for(int i2=0; i2 < m_connectionListeners.size(); i2++){
				final int j = i2;
				
				new Thread(new Runnable() {
					public void run() {
						m_connectionListeners.get(j).onQueryForPortSuccess(new EventObject(JniorConnection.this), finalPort);
					}
				}).start();
			}
		}
	    return(port);
	}
	
	private void registerSelector(){
		try {
			m_selector = Selector.open();
			m_socketChannel.register(m_selector, SelectionKey.OP_READ);
		    
		} catch (IOException e) {
		}
	}
}
