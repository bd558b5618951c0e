package JalvoVo;

import JalvoVo.Encoding.Base64;
import JalvoVo.Exceptions.CommandTimeoutException;
import JalvoVo.Exceptions.NotYetConnectedException;
import JalvoVo.Helpers.Boolean2;
import JalvoVo.Listeners.LoginListener;
import JalvoVo.Properties.LoginProperties;
import JalvoVo.Registry.Registry;
import JalvoVo.Registry.RegistryKey;
import JalvoVo.Registry.RegistryRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.EventObject;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is responsible for all login packets. Sends and reads login
 * packets.
 */
public abstract class Login extends ProtocolMessage {

    /**
     * This represents ADMINISTIRATION level for Login and for registry keys
     */
    public static final int ADMIN = 0x80;    //128
    public static final int USER = 0x40;     //64
    public static final int GUEST = 0x00;
    public static final int NOT_LOGGED_IN = -1;

    public static final int SEND_LOGIN = 0x7e;   //126
    public static final int RECV_LOGIN = 0x7d;   //125

    protected Vector m_listeners;
    private LoginProperties m_loginProperties;

    public Login(JniorSession session) {
        super(session);

        m_listeners = new Vector();
        m_loginProperties = null;
    }

    public void addLoginListener(LoginListener loginListener) {
        boolean isTheListener = false;

        //check for null object reference as parameter
        if (loginListener == null) {
            return;
        }

        for (int x = 0; x < m_listeners.size(); x++) {
            isTheListener = ((LoginListener) m_listeners.elementAt(x)).equals(loginListener);
            if (isTheListener) {
                return; //this is already a listener don't add!
            }
        }

        //add the listener since it does not yet exist
        m_listeners.add(loginListener);
    }

    public void setLoginProperties(LoginProperties loginProperties) {
        this.m_loginProperties = loginProperties;
    }

    public LoginProperties getLoginProperties() {
        return this.m_loginProperties;
    }

    /**
     * You need to use this function every time you login to a new server.
     *
     * @param loginProperties
     * @throws NotYetConnectedException
     */
    public void login(LoginProperties loginProperties) throws NotYetConnectedException {

        m_loginProperties = loginProperties;

        String username = loginProperties.getUsername();
        String password = loginProperties.getPassword();

        try {
            RegistryKey modelKey = m_session.getRegistryInstance().getRegKey("$Model");
            m_session.getRegistryInstance().readRegistry(modelKey);
            if (modelKey.getValue().contains("410")) {
                // Get Version Info
                RegistryKey version = m_session.getRegistryInstance().getRegKey("$Version");
                // If we already have the OS Version saved in our session.
                if (m_session.getInternalsInstance().m_osVersion != null) {
                    version.setValue(m_session.getInternalsInstance().m_osVersion.toString());
                }
                // If we do not have the OS Version saved in our session, read it from the registry.
                if (m_session.getInternalsInstance().m_osVersion == null) {
                    m_session.getRegistryInstance().readRegistry(version);
                }
                Version fw = new Version(version.getValue());
                System.out.println("version " + fw);
                Version encodingVersion = new Version("0.9.3");
                if (fw.compareTo(encodingVersion) < 0) {
                    m_loginProperties.setUseEncoding(false);
                }
            }
        } catch (CommandTimeoutException ex) {
            Logger.getLogger(Login.class.getName()).log(Level.SEVERE, null, ex);
        }

        //username:password as one password...
        if (loginProperties.getUseEncoding()) {
            password = Base64.base64Encode(username + ":" + password);
            username = "";
        }

        byte[] b = new byte[(username.length() + password.length() + 3)];

        //define the seek
        int seek = 0;

        //have a login packet
        b[seek++] = (byte) SEND_LOGIN;

        //load username and password
        b = setString(b, seek, username);
        seek += (username.length() + 1);
        b = setString(b, seek, password);
        seek += (password.length() + 1);

        //send the login packet!
        try {
            send(b);
        } catch (IOException e) {
            throw new NotYetConnectedException();
        }

        //if there is one or more listeners, need to add the threads
        if (m_listeners != null) {
            for (int x = 0; x < m_listeners.size(); x++) {
                final int pos = x;

                (new Thread(new Runnable() {
                    public void run() {
                        ((LoginListener) m_listeners.get(pos)).onLoginSent(new EventObject(m_session), m_loginProperties);
                    }
                })).start();
            }
        }
    }

    /**
     * Reads the login and anonymous settings from the registry of the JNIOR.<br>
     * <br>
     * Returns: -1 = unknown, 0x80 = login is disabled, otherwise the value of
     * JniorServer/Anonymous.
     *
     * @throws CommandTimeoutException
     * @return the anonymous status
     */
    public int getAnonymousStatus() throws CommandTimeoutException, NotYetConnectedException {
        Registry r = m_session.getRegistryInstance();

        int i = -1;

        try {
            RegistryRequest rr = new RegistryRequest();

            RegistryKey loginKey = r.getRegKey(Registry.REG_JNIOR_LOGIN);
            rr.addKey(loginKey);

            RegistryKey anonymousKey = r.getRegKey(Registry.REG_ANONYMOUS);
            rr.addKey(anonymousKey);

            r.readRegistry(rr, false, true);

            if (!Boolean2.getBoolean(loginKey.getValue())) {
                //is disabled
                return 0x80;
            } else {
                //is enabled
                if (!anonymousKey.getValue().equals("")) {
                    i = Integer.parseInt(anonymousKey.getValue());
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return i;
    }

    public void receive(ByteArrayInputStream b, int identifier) {
        try {
            switch (identifier) {
                case RECV_LOGIN:
                    int level = (byte) get(b);

                    if (level != NOT_LOGGED_IN) {
                        level = Math.abs(level);
                    }

                    m_loginProperties.setLoginLevel(level);

                    if (m_listeners != null) {
                        for (int x = 0; x < m_listeners.size(); x++) {
                            final int pos = x;

                            (new Thread(new Runnable() {
                                public void run() {
                                    if (m_loginProperties.getLoginLevel() != NOT_LOGGED_IN) {
                                        //successful login attempt!
                                        ((LoginListener) m_listeners.elementAt(pos)).onLoginSuccess(new EventObject(m_session), m_loginProperties);
                                    } else {
                                        //failed logon attempt!
                                        ((LoginListener) m_listeners.elementAt(pos)).onLoginFailed(new EventObject(m_session), m_loginProperties);
                                    }
                                }
                            })).start();
                        }
                    }
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
