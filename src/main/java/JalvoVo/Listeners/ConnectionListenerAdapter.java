/*
 * Implements every ConnectionListener callback as an empty method, so a subclass overrides only
 * the events it needs.
 */
package JalvoVo.Listeners;

import java.util.EventObject;

public abstract class ConnectionListenerAdapter implements ConnectionListener {
	public void onConnectionSuccess(EventObject e, boolean reconnection) {}
	public void onQueryForPortAttempt(EventObject e) {}
	public void onQueryForPortSuccess(EventObject e, int port) {}
	public void onConnectionAttempt(EventObject e, boolean reconnection) {}
	public void onConnectionFailed(EventObject e) {}
	public void onConnectionLost(EventObject e, boolean reconnect) {}
}
