/*
 * Holds a host and port plus retry settings: a retry count, a countdown of retries left, and a
 * retry timeout that is 30000 by default.
 */
package JalvoVo.Properties;

public class ConnectionProperties {
	private String hostAddress  	 = null;	
	private int port 				 = -1;
	private int retryCount 			 = 10;
	/**
	 * Starts equal to the default retryCount of 10; setRetryCount and resetRetriesLeft bring it
	 * back to the count.
	 */
	private int retriesLeft 	     = retryCount;
	private int retryTimeout      	 = 30000;

	public ConnectionProperties(String hostAddress, int port) {
		setHostAddress(hostAddress);
		setPort(port);
	}
	
	public void setHostAddress(String ap) {
		this.hostAddress = ap;
	}
	
	public String getHostAddress() {
		return this.hostAddress;
	}
	
	public void setPort(int p) {
		this.port = p;
	}
	
	public int getPort() {
		return this.port;
	}
	
	public void setRetryCount(int retry){
		this.retryCount = this.retriesLeft = retry;
	}
	
	public int getRetryCount() {
		return this.retryCount;
	}
	public int resetRetriesLeft() { return (this.retriesLeft = retryCount); }
	/**
	 * Pre-decrements and returns the new value with no floor, so starting from 3 it returns 2, 1,
	 * 0, then -1.
	 */
	public int decrementRetriesLeft() { return --this.retriesLeft; }
	public int getRetriesLeft() { return this.retriesLeft; }

	public void setRetryTimeout(int to) {
		this.retryTimeout = to;
	}
	
	public int getRetryTimeout() {
		return this.retryTimeout;
	}
	
	public String toString() {
		return hostAddress + ":" + port + " retry count=" + retryCount+", every=" + retryTimeout + ", remaining=" + retriesLeft;
	}
}
