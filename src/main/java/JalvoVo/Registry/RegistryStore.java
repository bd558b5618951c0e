package JalvoVo.Registry;

import JalvoVo.JniorSession;

import java.util.Hashtable;
import java.util.Vector;

/**
 *
 * Base class for registry stores
 *
 */
public abstract class RegistryStore {
  private final static boolean DEBUG = false;
  
  private JniorSession m_session;
  /**
   * Stores RegistryKey objects by uid
   */
  private Hashtable hashUids = new Hashtable();

  /**
   * Stores RegistryKey objects by key
   */
  private Hashtable hashKeys = new Hashtable();
  
  
  
  public RegistryStore(JniorSession session) {
    m_session = session;
    
    defineDefaults();
  }
  
  /**
   * Sets up default registry keys
   */
  public void defineDefaults() {
    // Preload registry with default values
    
    // IpConfig Keys
    addKey(new InternalRegistryKey("IpConfig/DNSTimeout", "0", true));
    addKey(new InternalRegistryKey("IpConfig/NTPServer", "clock.isc.org", true));
    addKey(new InternalRegistryKey("IpConfig/MTU", "1500", true));
    
    // Event
    addKey(new InternalRegistryKey("Events/Services", "enabled", true));
    addKey(new InternalRegistryKey("Events/OnAlarm", "enabled", true));
    addKey(new InternalRegistryKey("Events/OnAlarm1", "enabled", true));
    addKey(new InternalRegistryKey("Events/OnAlarm2", "enabled", true));
    addKey(new InternalRegistryKey("Events/OnAlarm/Email", "enabled", true));
    addKey(new InternalRegistryKey("Events/OnAlarm1/Email", "enabled", true));
    addKey(new InternalRegistryKey("Events/OnAlarm2/Email", "enabled", true));
    addKey(new InternalRegistryKey("Events/OnUsage", "enabled", true));
    addKey(new InternalRegistryKey("Events/OnUsage/Email", "enabled", true));
    addKey(new InternalRegistryKey("Events/OnConfig", "enabled", true));
    
    // Web Server Keys
    addKey(new InternalRegistryKey("WebServer/Server", "enabled", true));
    addKey(new InternalRegistryKey("WebServer/Root", "/www/", true));
    addKey(new InternalRegistryKey("WebServer/Index", "index.html", true));
    
    // JNIOR Server Keys
    addKey(new InternalRegistryKey("JniorServer/Server", "enabled", true));
    addKey(new InternalRegistryKey("JniorServer/Login", "true", true));

    // Modbus Server Keys
    addKey(new InternalRegistryKey("ModbusServer/Server", "enabled", true));
    addKey(new InternalRegistryKey("ModbusServer/Port", "502", true));
    addKey(new InternalRegistryKey("ModbusServer/Login", "true", true));
    
    // I/O keys
    
    // Input keys
    addKey(new InternalRegistryKey("IO/Log", "disabled", true));
    addKey(new InternalRegistryKey("IO/Inputs/Log", "enabled", true));
    for(int i=1; i<=16; i++) {
      addKey(new InternalRegistryKey("IO/Inputs/din" + i + "/Desc", "Digital In " + i, true));
      addKey(new InternalRegistryKey("IO/Inputs/din" + i + "/OnDesc", "On", true));
      addKey(new InternalRegistryKey("IO/Inputs/din" + i + "/OffDesc", "Off", true));
      addKey(new InternalRegistryKey("IO/Inputs/din" + i + "/Inversion", "disabled", true));
      addKey(new InternalRegistryKey("IO/Inputs/din" + i + "/Debounce", "200", true));
      addKey(new InternalRegistryKey("IO/Inputs/din" + i + "/Latching", "disabled", true));
      addKey(new InternalRegistryKey("IO/Inputs/din" + i + "/Alarm/Inversion", "disabled", true));
      addKey(new InternalRegistryKey("IO/Inputs/din" + i + "/Alarm/HoldOff", "300000", true));
      addKey(new InternalRegistryKey("IO/Inputs/din" + i + "/Alarm1/HoldOff", "300000", true));
      addKey(new InternalRegistryKey("IO/Inputs/din" + i + "/Alarm2/HoldOff", "300000", true));
      addKey(new InternalRegistryKey("IO/Inputs/din" + i + "/Usage/HoldOff", "300000", true));
      addKey(new InternalRegistryKey("IO/Inputs/din" + i + "/Count/Units", "Counts", true));
    }
    
    // Output keys
    addKey(new InternalRegistryKey("IO/Outputs/Log", "enabled", true));
    for(int i=1; i<=16; i++) {
      addKey(new InternalRegistryKey("IO/Outputs/rout" + i + "/Desc", "Relay Out " + i, true));
      addKey(new InternalRegistryKey("IO/Outputs/rout" + i + "/ClosedDesc", "Closed", true));
      addKey(new InternalRegistryKey("IO/Outputs/rout" + i + "/OpenDesc", "Open", true));
      addKey(new InternalRegistryKey("IO/Outputs/rout" + i + "/Usage/HoldOff", "300000", true));
    }
    
    
    
  }  
  

  /**
   * Adds a key to the store
   *
   * @param rkey the key to be added
   * @return the stored key; an already stored key with the same key string is returned instead
   */
  public RegistryKey addKey(RegistryKey rkey) {
    if(hashKeys.containsKey(rkey.getKey())) {
      // already stored, possibly under a uid moved on by an earlier collision
      return (RegistryKey)hashKeys.get(rkey.getKey());
    }
    if(!hashUids.containsKey(new Integer(rkey.getUid()))) {
      // store key by uid
      hashUids.put(new Integer(rkey.getUid()), rkey);

    }
    else {
      // uid already taken; keep the existing key if it has the same key string
      RegistryKey oldKey = (RegistryKey)hashUids.get(new Integer(rkey.getUid()));
      if(!oldKey.getKey().equals(rkey.getKey())) {
        // generate a new Uid
        do {
          rkey.incrementUid();
        }while(hashUids.containsKey(new Integer(rkey.getUid())));
        hashUids.put(new Integer(rkey.getUid()), rkey);

      }
      else {
        rkey = oldKey;
      }
    }
    if(!hashKeys.containsKey(rkey.getKey())) {
      hashKeys.put(rkey.getKey(), rkey);
    }

    return rkey;
  }


  /**
   * Gets a registry key by uid
   *
   * @param uid the uid to look up
   * @return the associated registry key
   */
  public RegistryKey getByUid(int uid) {
    RegistryKey result=null;
    if(hashUids.containsKey(new Integer(uid))) {
      result = (RegistryKey)hashUids.get(new Integer(uid));
    }

    return result;
  }



  /**
   * Gets a registry key by key string
   *
   * @param key the key string to look up
   * @return the associated registry key
   */
  public RegistryKey getByKey(String key) {
    RegistryKey result=null;
    if(hashKeys.containsKey(key)) {
      result = (RegistryKey)hashKeys.get(key);
    }

    return result;
  }


  /**
   * Gets a vector containing all of the registry keys
   */
  public Vector getAll() {
    return new Vector(hashUids.values());
  }
  
  class InternalRegistryKey extends RegistryKey {
    public InternalRegistryKey(String rkey) {
      this(rkey, "");
    }
    
    public InternalRegistryKey(String rkey, String value) {
      this(rkey, value, false);
    }
    
    public InternalRegistryKey(String rkey, String value, boolean defaultVal) {
      m_session = RegistryStore.this.m_session;
      uid = getUniqueId(rkey);
      key = rkey;
      if(defaultVal) {
        setDefaultValue(value);
      }
      else {
        setValue(value);
      }
    }
    
    
  }

}
