/*
 * Callback that is passed a Packet along with its event.
 */
package JalvoVo.Listeners;

import JalvoVo.Helpers.Packet;

import java.util.EventObject;

public interface PacketListener {
	public void OnPacket(EventObject e, Packet packet);
}
