/*
 * Stands for a device found at an address the library cannot handle, with an optional reason kept
 * only for display. Each data operation throws NotYetImplementedException, so callers must catch
 * it.
 */
package JalvoVo.Devices;

import JalvoVo.Exceptions.NotYetConnectedException;
import JalvoVo.Exceptions.NotYetImplementedException;
import JalvoVo.JniorSession;

public class UnknownDevice extends Device
{
    private String m_reason = "";

    public UnknownDevice(JniorSession session, long address)
    {
        super(session, address);
        m_description = "Unknown Device";
    }

    public void setReason(String reason)
    {
        m_reason = reason;
    }

    @Override
    public String toString()
    {
        // Shows the address, the fixed description and the reason, which is empty until setReason
        // is called.
        return m_hexAddress + " : " + m_description + " : " + m_reason;
    }

    @Override
    public void subscribe() throws NotYetConnectedException, NotYetImplementedException
    {
        throw new NotYetImplementedException();
    }

    @Override
    public void write() throws NotYetConnectedException, NotYetImplementedException
    {
        throw new NotYetImplementedException();
    }

    @Override
    public void read() throws NotYetConnectedException, NotYetImplementedException
    {
        throw new NotYetImplementedException();
    }
}
