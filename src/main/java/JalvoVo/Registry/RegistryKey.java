/*
 * Holds one registry entry's path, 16-bit uid, current and default value, its subscribed and
 * pending flags, and the listeners to notify of new values. Setting a value falls back to the
 * default on empty input, then notifies each listener on its own thread. Registry marks a key
 * pending before a read and clears it on the reply, and RegistryRequest counts that flag.
 */
package JalvoVo.Registry;

import JalvoVo.JniorSession;
import JalvoVo.Listeners.RegistryListener;

import java.util.EventObject;
import java.util.Vector;

public abstract class RegistryKey implements Comparable {
	protected JniorSession m_session;
	protected short uid;
	protected String key;
	protected String value;
	protected String defaultValue;
	protected boolean subscribed             = false;
	protected Vector m_registryListeners     = new Vector();
	
	protected boolean pending                = false;
	
	public short getUid() {
		return this.uid;
	}
	
	/**
	 * Parses the digits after "Inputs/din" up to the next slash, e.g. "IO/Inputs/din3/Name" gives
	 * 3; a key without that text gives -1, and a slash must follow the digits.
	 */
	public int getInputChannelNumber() {
		int start, end, number;
		number = -1;
		
		start=getKey().indexOf("Inputs/din");
		if (start >= 0) {
			start += 10;
			end = getKey().indexOf("/", start);
			number = Integer.parseInt(getKey().substring(start, end));
		}
		
		return number;
	}
	
	/**
	 * Same as getInputChannelNumber, using the 12-character marker "Outputs/rout".
	 */
	public int getOutputChannelNumber() {
		int start, end, number;
		number = -1;
		
		start=getKey().indexOf("Outputs/rout");
		if (start >= 0) {
			start += 12;
			end = getKey().indexOf("/", start);
			number = Integer.parseInt(getKey().substring(start, end));
		}
		
		return number;
	}
	
	public void incrementUid() {
		uid++;
	}
	
	public String getKey() {
		return this.key;
	}
	
	public void setDefaultValue(String s) {
		this.defaultValue = s;
	}

	/**
	 * An empty string is replaced by the default when one is set, e.g. default "0" makes
	 * setValue("") store "0"; listeners fire on each call even if the value is unchanged.
	 */
	public void setValue(String s) {
		if (s.equals("") && defaultValue!=null)
			s = defaultValue;
		this.value = s;
		fireRegistryReceivedEvent();
	}
	
	public String getValue() {
		return this.value;
	}
	
	public String getDefaultValue() {
		return this.defaultValue;
	}

	public void setSubscribed(boolean s) {
		this.subscribed = s;
	}
	
	public boolean isSubscribed() {
		return this.subscribed;
	}
	
	public void setPending() {
		pending = true;
	}
	
	public void clearPending() {
		pending = false;
	}
	
	public boolean getPending() {
		return pending;
	}
	
	public void addRegistryListener(RegistryListener rl)
	{
		if (rl == null) return;
		
		for (int i=0; i< m_registryListeners.size(); i++)
		{
			RegistryListener l = (RegistryListener)m_registryListeners.elementAt(i);
			if (l.equals(rl))
				return;
		}
	
		m_registryListeners.add(rl);
	}
	
	public Vector getListeners() {
		return m_registryListeners;
	}
	
	public void fireRegistryReceivedEvent()
	{		
		for (int i=0; m_registryListeners!=null && i<m_registryListeners.size(); i++)
		{
			final int id = i;
			Thread t = new Thread(new Runnable() {
				public void run()
				{
					((RegistryListener)m_registryListeners.elementAt(id)).onRegistryKeyReceived(new EventObject(m_session), RegistryKey.this);
				}
			});		
			t.start();
		}		
	}
	
	/**
	 * Starts at 5381 and for each char multiplies by 33 and adds it, then keeps the low 16 bits as
	 * a signed short: "a" gives 5381*33+97 = 177670, which becomes -18938.
	 */
	protected static short getUniqueId(String node) {
        int hash = 5381;  
        for (int i = 0; i < node.length(); i++) {
            hash =  ((hash << 5) + hash) + node.charAt(i);
        }
        return (short)hash;
    }
	
	public String toString() {
		return "(" + uid+ ") - " + key + " = " + value;
	}

	public int compareTo(Object arg0) {
		return java.util.Objects.equals(((RegistryKey)arg0).getValue(), this.value) ? 0 : -1;
	}


}
