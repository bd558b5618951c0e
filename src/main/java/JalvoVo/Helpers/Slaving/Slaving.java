/*
 * Reads, writes and clears the slave setting of one relay output, kept as a registry entry of the
 * form host, port, username, password, remote I/O point. A caller fills the fields with one of the
 * set methods and then calls commit, or calls get to load a channel's entry into the fields; both
 * go through parse. commit and clear always throw RequiresRebootException after writing, so
 * callers must treat that exception as the normal end of a successful write.
 */
package JalvoVo.Helpers.Slaving;

import JalvoVo.Exceptions.CommandTimeoutException;
import JalvoVo.Exceptions.NotLoggedInException;
import JalvoVo.Exceptions.NotYetConnectedException;
import JalvoVo.Exceptions.RequiresRebootException;
import JalvoVo.JniorSession;
import JalvoVo.Registry.Registry;
import JalvoVo.Registry.RegistryKey;
import JalvoVo.Registry.RegistryRequest;

/* A class to represent a slaving outputs entry in the jnior unit registry */

public class Slaving {
    
    /**
     * The # is replaced with the local channel number, so channel 3 uses IO/Outputs/rout3/Slave.
     */
    private static final String REG_SLAVING = "IO/Outputs/rout#/Slave";
    
    public static final String LOCALHOST = "localhost";

    /**
     * Point names offered to callers; none of them is read inside this class.
     */
    public static final String DIN1 = "din1";
    public static final String DIN2 = "din2";
    public static final String DIN3 = "din3";
    public static final String DIN4 = "din4";
    public static final String DIN5 = "din5";
    public static final String DIN6 = "din6";
    public static final String DIN7 = "din7";
    public static final String DIN8 = "din8";
    public static final String ROUT1 = "rout1";
    public static final String ROUT2 = "rout2";
    public static final String ROUT3 = "rout3";
    public static final String ROUT4 = "rout4";
    public static final String ROUT5 = "rout5";
    public static final String ROUT6 = "rout6";
    public static final String ROUT7 = "rout7";
    public static final String ROUT8 = "rout8";


    /**
     * get, clear and commit all reach the registry through this session, so they need an object
     * made with the session constructor.
     */
    private JniorSession m_session = null;

    /* Slaving values parsed from device's registry */

    private int localChannel;
    private String host = null;
    private int port;
    private String username = null;
    private String password = null;
    private String remoteIoPoint = null;
    
    public Slaving(){
        // no arg constructor 
    }
    
    public Slaving(JniorSession session){
        m_session = session;
    }
    
    // Called before commit()
    public void set(int localChannel, String remoteIoPoint){
        this.localChannel = localChannel;
        this.remoteIoPoint = remoteIoPoint;
        this.host = null; // no host needs to be null
    }    
    
    // Called before commit() 
    public void set(int localChannel, String host, int port, String username, String password, String remoteIoPoint){
        this.localChannel = localChannel;
        this.remoteIoPoint = remoteIoPoint;
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    public String getHost(){
        return this.host;
    }
    public int getPort(){
        return this.port;
    }
    public String getUsername(){
        return this.username;
    }
    public String getPassword(){
        return this.password;
    }
    public String getRemoteIoPoint(){
        return this.remoteIoPoint;
    }
    
    public void get(int localChannel) throws CommandTimeoutException, NotYetConnectedException{
        Registry reg = m_session.getRegistryInstance();
        String key = REG_SLAVING.replace("#", Integer.toString(localChannel));
        String val = "";
        
        val = reg.readRegistry(key, val);       
        
        // an empty or short entry leaves nothing of an earlier read behind
        this.host = null; this.port = 0; this.username = null; this.password = null; this.remoteIoPoint = null;
        parse(val);
    }
    
    public void clear(int localChannel) throws NotYetConnectedException, NotLoggedInException, CommandTimeoutException, RequiresRebootException{
        Registry reg = m_session.getRegistryInstance();
        String key = REG_SLAVING.replace("#", Integer.toString(localChannel));
        String val = "";
       
        RegistryRequest request = new RegistryRequest();
        RegistryKey rk = reg.getRegKey(key);
        // An empty value leaves no slave setting on the channel; the object's own fields are not
        // changed here.
        rk.setValue(val);
        request.addKey(rk);
        reg.writeRegistry(request, true);

        throw new RequiresRebootException();
    }   

    
    public void commit() throws NotYetConnectedException, NotLoggedInException, CommandTimeoutException, RequiresRebootException{
        Registry reg = m_session.getRegistryInstance();
        String key = REG_SLAVING.replace("#", Integer.toString(this.localChannel));
        String val = "";
        
        // A remote host writes all four connection fields, while a null host or localhost writes
        // localhost with empty connection fields. For example, set(1, "din3") produces "localhost,
        // , , , din3", and with an empty point the value stays empty.
        if (this.host != null && !this.host.equals(LOCALHOST)){            
            val += this.host+", "+this.port+", "+this.username+", "+this.password+", ";
        } else if (!this.remoteIoPoint.equals("")) {
            val += LOCALHOST+", , , , ";
        }
        
        // The point is appended only after a host prefix has been written.
        if (!val.equals("") && !this.remoteIoPoint.equals("")){
            val += this.remoteIoPoint;
        }

        RegistryRequest request = new RegistryRequest();
        request.addKey( reg.getRegKey(key, val) );
        
        reg.writeRegistry(request, true);

        // Re-parsing the written text keeps the fields in line with the stored entry. In the
        // localhost example, host becomes localhost, while port, username and password keep their
        // previous values because those fields are blank.
        parse(val);
        
        throw new RequiresRebootException();
    }

    public void parse(String val){
        String[] arrSlaving = val.split(",");
        // Input with fewer than four comma-separated fields, including the empty string, changes
        // nothing. A blank field also leaves its current value, which is why get clears the fields
        // first.
        if (arrSlaving.length >= 4){
            if (!arrSlaving[0].trim().equals("")){
                this.host = arrSlaving[0].trim();
            }
            if (!arrSlaving[1].trim().equals("")){
                // A non-numeric port throws NumberFormatException out of parse and get.
                this.port = Integer.parseInt((arrSlaving[1].trim()));
            }
            if (!arrSlaving[2].trim().equals("")){
                this.username = arrSlaving[2].trim();
            }
            if (!arrSlaving[3].trim().equals("")){
                this.password = arrSlaving[3].trim();
            }
            if (arrSlaving.length >= 5){
                if (!arrSlaving[4].trim().equals("")){
                    this.remoteIoPoint = arrSlaving[4].trim();
                }
            }
        }

    }
    
}
