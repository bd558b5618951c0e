/*
 * Callback that receives the Device array from an enumeration.
 */
package JalvoVo.Listeners;

import JalvoVo.Devices.Device;

import java.util.EventObject;

public interface EnumerationListener {
	public void enumerationReceived(EventObject e, Device[] jrList);
}
