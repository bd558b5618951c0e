/*
 * Receives a key whose value was set, or a node name with its child names.
 */
package JalvoVo.Listeners;

import JalvoVo.Registry.RegistryKey;

import java.util.EventObject;

public interface RegistryListener {
	public void onRegistryKeyReceived(EventObject e, RegistryKey key);
	public void onRegistryListReceived (EventObject e, String list, String[] keys);
}
