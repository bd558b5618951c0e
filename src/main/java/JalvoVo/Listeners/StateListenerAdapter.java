/*
 * Empty bodies for both StateListener callbacks; unlike the connection adapter it is concrete, so
 * it can be instantiated directly.
 */
package JalvoVo.Listeners;

import JalvoVo.Devices.Device;
import JalvoVo.Devices.Jr310Internals;

import java.util.EventObject;

public class StateListenerAdapter implements StateListener {
	public void onMonitorPacketReceived(EventObject e, Jr310Internals jr310) {}
	public void onStateChange(EventObject e, Device source) {}
}
