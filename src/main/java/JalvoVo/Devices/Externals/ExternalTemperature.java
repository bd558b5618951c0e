/*
 * Holds one temperature reading. receive decodes it from a device report, stores it in Celsius and
 * announces it through fireStateChange, and the getters work out Fahrenheit when asked.
 */
package JalvoVo.Devices.Externals;

import JalvoVo.JniorSession;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class ExternalTemperature extends Externals
{
private double m_tempC;


public ExternalTemperature(JniorSession session, long address)
   {
   super(session, address);
   m_description = "Temperature Probe";
   }


public double getCelsius()
	{
	return(m_tempC);
	}

public double getFahrenheit()
	{
	// For example, 25 C gives 25 * 9 / 5 + 32 = 77 F.
	return((m_tempC * 9.0 / 5.0) + 32);
	}

public void receive(ByteArrayInputStream stream)
	{
	try
		{
		// If getDouble throws, the previous reading is kept and no state change fires.
		m_tempC = getDouble(stream);

		fireStateChange();
		}
	catch(IOException e)
		{
		e.printStackTrace();
		}
	}

public boolean compareTo(Object o)
	{
	return(true);
	}

public String toString()
	{
	return(m_hexAddress + " : " + m_description + " : " + getCelsius() + " C, " + getFahrenheit() + " F");
	}
}
