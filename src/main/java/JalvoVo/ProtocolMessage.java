/*
 * Base for messages exchanged with a JNIOR. Static helpers read big-endian numbers and
 * length-prefixed strings from a stream, or write them into byte arrays. send frames a payload,
 * can record it for display, passes it to the session's packet listener, writes it to the
 * session's socket channel and updates the session's counters. Subclasses fill a payload with the
 * set helpers, pass it to send, and override receive to decode replies. isCommandTimeout measures
 * from the time that send stamps.
 */
package JalvoVo;

import JalvoVo.Encoding.CRC16;
import JalvoVo.Exceptions.CommandTimeoutException;
import JalvoVo.Exceptions.NotYetConnectedException;
import JalvoVo.Helpers.Debug.Debug;
import JalvoVo.Helpers.Packet;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.EventObject;

/**
 * ProtocolMessage
 *
 * The ProtocolMessage is the base class from which all protocol messages are derived.
 */
public abstract class ProtocolMessage {
    public static final int COMMAND_TIMEOUT = 2000;

    protected JniorSession m_session;
    protected long m_commandSentTime;
    /**
     * One staging buffer reused for every send on this message; a frame over 65535 bytes makes put
     * throw BufferOverflowException before anything is written.
     */
    private ByteBuffer m_buf = ByteBuffer.allocateDirect(65535);

    public ProtocolMessage(JniorSession session) {
        m_session = session;
    }

    public void receive(ByteArrayInputStream buf, int len) {
    }

    public void receive(ByteArrayInputStream buf) {
    }

    /**
     * Reads one length byte, then that many bytes, as a string; returns null when the stream is
     * already at its end.
     */
    protected static String getString(InputStream buf) throws IOException {
        String str = null;
        int len = buf.read();
        if(len == -1) return str;
        byte[] b = new byte[len];
        buf.read(b);
        return new String(b);
    }

    public static final int get(InputStream buf) throws IOException {
        int b1 = buf.read();

        if (b1 < 0) {
            throw new EOFException();
        }
        return b1;
    }

    public static final int getShort(InputStream buf) throws IOException {
        int b1 = buf.read();
        int b2 = buf.read();
        if ((b1 | b2) < 0)
            throw new EOFException();

        return (b1 << 8) + b2 << 0;
    }

    public static final long getInt(InputStream buf) throws IOException {
        int b1 = buf.read();
        int b2 = buf.read();
        int b3 = buf.read();
        int b4 = buf.read();
        if ((b1 | b2 | b3 | b4) < 0)
            throw new EOFException();

        // b1 is widened to long so a high byte of 0xFF stays positive: bytes FF 00 00 01 give
        // 4278190081 rather than a negative int.
        return ((long) b1 << 24) + (b2 << 16) + (b3 << 8) + (b4 << 0);
    }

    public static final long getLong(InputStream buf) throws IOException {
        return ((long) buf.read() << 56) + ((long) buf.read() << 48) + ((long) buf.read() << 40) + ((long) buf.read() << 32) +
                ((long) buf.read() << 24) + (buf.read() << 16) + (buf.read() << 8) + (buf.read() << 0);
    }

    public static final double getDouble(InputStream buf) throws IOException {
        return Double.longBitsToDouble(getLong(buf));
    }

    protected static byte[] setShort(byte[] buf, int index, short val) {
        buf[index++] = (byte) ((val >> 8) & 0xFF);
        buf[index] = (byte) (val & 0xFF);

        return buf;
    }

    protected static byte[] setInt(byte[] buf, int index, int val) {
        buf[index++] = (byte) ((val >> 24) & 0xFF);
        buf[index++] = (byte) ((val >> 16) & 0xFF);
        buf[index++] = (byte) ((val >> 8) & 0xFF);
        buf[index] = (byte) (val & 0xFF);

        return buf;
    }

    protected static byte[] setLong(byte[] buf, int index, long val) {
        buf[index++] = (byte) ((val >> 56) & 0xFF);
        buf[index++] = (byte) ((val >> 48) & 0xFF);
        buf[index++] = (byte) ((val >> 40) & 0xFF);
        buf[index++] = (byte) ((val >> 32) & 0xFF);
        buf[index++] = (byte) ((val >> 24) & 0xFF);
        buf[index++] = (byte) ((val >> 16) & 0xFF);
        buf[index++] = (byte) ((val >> 8) & 0xFF);
        buf[index] = (byte) (val & 0xFF);

        return buf;
    }

    /**
     * Writes a one-byte length at index, followed by the string bytes; null is written as length
     * zero. Returns null instead of the array if the copy fails, such as when the string runs past
     * the end of buf.
     */
    protected static byte[] setString(byte[] buf, int index, String val) {
        if(val == null) val = "";

        buf[index++] = (byte) val.length();
        try {
            System.arraycopy(val.getBytes(), 0, buf, index, val.length());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return buf;
    }

    public static byte[] sendString(String val) {

        int len = val.length();

        byte[] buf = new byte[len + 1];

        buf[0] = (byte) len;

        System.arraycopy(val.getBytes(), 0, buf, 1, len);

        return buf;
    }

    protected void send(byte[] b) throws IOException, NotYetConnectedException {
        send(b, 0, b.length);
    }

    protected void send(byte[] b, boolean bUseHeader) throws IOException, NotYetConnectedException {
        send(b, 0, b.length, bUseHeader);
    }

    protected void send(byte[] b, int index, int length) throws IOException, NotYetConnectedException {
        send(b, index, length, true);
    }

    /**
     * With the header, the frame is 0x01, then the payload length in two bytes, then the CRC16 of
     * the payload in two bytes, then the payload, so a 3-byte payload becomes an 8-byte frame.
     * Without the header, the payload is sent as is. It throws NotYetConnectedException before
     * building anything if the session is not connected.
     */
    protected void send(byte[] b, int index, int length, boolean bUseHeader) throws IOException, NotYetConnectedException {
        byte[] bb;

        if(!m_session.isConnected()) throw new NotYetConnectedException();

        if(bUseHeader) {
            bb = new byte[5 + length];
            bb[0] = 0x01; // start of command
            bb = setShort(bb, 1, (short) length);
            bb = setShort(bb, 3, (short) CRC16.crc16(b, index, length));

            System.arraycopy(b, index, bb, 5, length);
        }
        else {
            bb = new byte[length];
            System.arraycopy(b, index, bb, 0, length);
        }

        Packet p = new Packet(">");
        p.time = System.currentTimeMillis();
        p.bytes = bb;

        if(m_session.m_displayPackets) {
            m_session.messages.add(p);

            Debug.log(p);
        }

        if (m_session.packetListener != null)
            m_session.packetListener.OnPacket(new EventObject(this), p);

        // clear then flip leaves position 0 and limit at the frame length, so write sends only
        // this frame.
        m_buf.clear();
        m_buf.put(bb);
        try {
            m_buf.flip();
            int sent = m_session.m_socketChannel.write(m_buf);

            m_session.m_writes++;
            m_session.m_totalBytesSent += sent;

            m_session.fireProtocolWriteEvent();

            // Stamped only after the write returns, so the timeout check and the session's
            // last-sent time both count from the actual write.
            m_commandSentTime = System.currentTimeMillis();

            m_session.m_lastSent = m_commandSentTime;
        }
        catch (Exception e) {
            Debug.log("Exception when trying to send bytes.");
            if (e instanceof IOException) throw (IOException) e;
        }
    }

    protected boolean isCommandTimeout(long commandSentTime) throws CommandTimeoutException {
        return isCommandTimeout(commandSentTime, COMMAND_TIMEOUT);
    }

    /**
     * Never returns true: it returns false while no more than timeout ms have passed since
     * commandSentTime and throws otherwise. Sent at 1000 and checked at 3500 with a limit of 2000,
     * the gap is 2500, so it throws.
     */
    protected boolean isCommandTimeout(long commandSentTime, int timeout) throws CommandTimeoutException {
        long elapsed = System.currentTimeMillis();
        if(elapsed - commandSentTime > timeout) throw new CommandTimeoutException();
        else return false;
    }
}
