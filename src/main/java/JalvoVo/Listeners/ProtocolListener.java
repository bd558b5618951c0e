/*
 * Reports bytes sent or read, per transfer and as session totals.
 */
package JalvoVo.Listeners;

import java.util.EventObject;

public interface ProtocolListener {
	public void onBytesSent(EventObject e, int count, long sessionTotal);
	public void onBytesRead(EventObject e, int count, long sessionTotal);
}
