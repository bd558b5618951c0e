/*
 * Common base for external modules. enumerate asks the session for every device of the
 * ENUMERATE_EXTERNAL kind and passes timeout, connection and login errors on to the caller.
 */
package JalvoVo.Devices.Externals;

import JalvoVo.Devices.Device;
import JalvoVo.Exceptions.CommandTimeoutException;
import JalvoVo.Exceptions.NotLoggedInException;
import JalvoVo.Exceptions.NotYetConnectedException;
import JalvoVo.JniorSession;

public class Externals extends Device
	{
	public Externals(JniorSession session)
	{
		super(session);
	}

	/**
	 * Every module subclass shown here builds through this constructor that takes an address.
	 */
	public Externals(JniorSession session, long address)
	{
		super(session, address);
	}

	public Device[] enumerate() throws CommandTimeoutException, NotYetConnectedException,
			NotLoggedInException
	{
		return m_session.enumerate(ENUMERATE_EXTERNAL);
	}
}
