/*
 * Represents a control panel whose reports carry two short values. receive reads and discards
 * both, then fires a state change, so listeners learn only that a report arrived.
 */
package JalvoVo.Devices.Externals;

import JalvoVo.JniorSession;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class ExternalTypeFA extends Externals
{
public ExternalTypeFA(JniorSession session, long address)
   {
   super(session, address);
   m_description = "JNIOR Control Panel";
   }


public void receive(ByteArrayInputStream stream)
	{
	try
		{
		short x = (short)getShort(stream);
		short y = (short)getShort(stream);

		fireStateChange();
		}
	catch(IOException e)
		{
		e.printStackTrace();
		}
	}
}
