/*
 * Callbacks from TelnetProtocol for received text, with an echo flag, and for a lost connection.
 */
package JalvoVo.Helpers.Telnet;

import java.util.EventObject;

public interface TelnetListener{
    public void Message(String s);
    public void GetResponse(String s, boolean echo);
    public void connectionLost( EventObject eo );
}
