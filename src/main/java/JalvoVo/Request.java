/*
 * Builds and sends the Request command, which asks the device for its date and time, a monitor
 * packet or a reboot, and stores a date and time reply in the session.
 */
package JalvoVo;

import JalvoVo.Exceptions.NotYetConnectedException;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Request
 *
 *  The JNIOR Request Command. Used to request certain device specific information.
 *      Date & Time
 *      Monitor Packet
 *      Device Reboot
 */
public class Request extends ProtocolMessage {

    public static final int REQUEST = 0x05;
    public static final int DATE_TIME_RESPONSE = 0x06;

    public static final int REQUEST_DATE_TIME = 0x0000;
    public static final int REQUEST_MONITOR_PACKET = 0x0001;
    public static final int REQUEST_REBOOT = 0x0003;

    public Request(JniorSession session) {
        super(session);
    }

    public void buildRequestPacket(int type) throws NotYetConnectedException {
        buildRequestPacket(type, 0);
    }

    /**
     * The payload is the REQUEST byte and the two-byte type, plus a four-byte timeout only for
     * REQUEST_MONITOR_PACKET, so 3 or 7 bytes go out. An IOException from send surfaces as
     * NotYetConnectedException.
     */
    public void buildRequestPacket(int type, int timeout) throws NotYetConnectedException {
        byte[] b = new byte[7];

        int index = 0;

        b[index++] = (byte)REQUEST;

        b = setShort(b, index, (short)type);
        index += 2;

        if(type == REQUEST_MONITOR_PACKET) {
            b = setInt(b, index, timeout);
            index += 4;
        }

        try {
            send(b, 0, index);
        } catch (IOException e) {
            throw new NotYetConnectedException();
        }
    }

    @Override
    public void receive(ByteArrayInputStream buf, int len) {
        try {
           // Only a len equal to DATE_TIME_RESPONSE is handled, by reading eight bytes into the
           // session's last known time; other values are ignored.
           switch(len) {
               case DATE_TIME_RESPONSE:
                   m_session.m_lastKnownJniorTime = getLong(buf);
                   break;
           }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
