package JalvoVo.Registry;

import JalvoVo.Listeners.RegistryListener;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Tracks a batch of keys for one registry operation: every key added, and the subset still
 * awaiting a reply. Listeners added here go onto each key, current and later. Progress comes from
 * getCountRemaining, which drops keys whose pending flag has been cleared.
 */
public class RegistryRequest {
	private static final boolean DEBUG = false;
	
	private Vector m_registryListeners = new Vector();
	private Vector requestedKeys = new Vector();
	private Vector pendingKeys = new Vector();
	
	private RegistryRequestGroup parentGroup = null;
	
	/**
	 * Locks pendingKeys so adding can't interleave with the pruning in getCountRemaining; the new
	 * key gets every listener this request already has.
	 */
	public void addKey(RegistryKey k) {
		synchronized (pendingKeys) {
			requestedKeys.add(k);
			pendingKeys.add(k);
			
			for (int i=0; i<m_registryListeners.size(); i++) {
				k.addRegistryListener((RegistryListener)m_registryListeners.get(i));
			}
		}
	}
	
	/**
	 * Added to each existing key even if this request already holds the listener, since keys skip
	 * duplicates themselves.
	 */
	public void addRegistryListener(RegistryListener rl)
	{
		if (rl == null) return;
		
		// add to all existing keys in request
		Enumeration en = requestedKeys.elements();
		while (en.hasMoreElements()) {
			RegistryKey k = (RegistryKey)en.nextElement();
			k.addRegistryListener(rl);
		}
		
		// add to this request list for keys added later
		for (int i=0; i< m_registryListeners.size(); i++)
		{
			RegistryListener l = (RegistryListener)m_registryListeners.elementAt(i);
			if (l.equals(rl))
				return;
		}
		m_registryListeners.add(rl);
	}
	
	public RegistryKey[] getAllKeys() {
		Object[] all = requestedKeys.toArray();
		RegistryKey[] temp = new RegistryKey[all.length];
		for (int i=0; i<all.length; i++) {
			temp[i] = (RegistryKey)all[i];
		}
		return temp;
	}
	
	public int getCountRequested() {
		return this.requestedKeys.size();
	}
	
	/**
	 * Walks backwards so that removing an element doesn't skip the next one; the count shrinks as
	 * replies clear keys.
	 */
	public int getCountRemaining() {
		int pendingCount = 0;
		
		synchronized (pendingKeys) {
			for (int i=pendingKeys.size()-1; i>=0; i--) {
				RegistryKey key = (RegistryKey)pendingKeys.get(i);
				if (!key.getPending()) {
					pendingKeys.remove(key);
				}
			}
			
			pendingCount = pendingKeys.size();
		}
		
		return pendingCount;
	}
	
	public int getCountReceived() {
		return this.getCountRequested() - this.getCountRemaining();
	}
	
	/**
	 * With 4 keys requested and 1 still pending, 3 are received, giving 75.0; returns 0.0 when
	 * nothing was received, which also covers an empty request.
	 */
	public double getPercentReceived() {
		int totalReceived = getCountReceived();
		
		if (totalReceived==0) return 0.0;
		
		double req = (double)totalReceived/(double)this.getCountRequested();
		return req * 100.0;
	}
	
	void setGroup(RegistryRequestGroup rrg) {
		this.parentGroup = rrg;
	}
}
