/*
 * Callbacks for a Device state change and for a received monitor packet's Jr310Internals.
 */
package JalvoVo.Listeners;

import JalvoVo.Devices.Device;
import JalvoVo.Devices.Jr310Internals;

import java.util.EventObject;

public interface StateListener {
	public void onStateChange(EventObject e, Device source);
	public void onMonitorPacketReceived(EventObject e, Jr310Internals jr310);
}
