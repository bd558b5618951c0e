/*
 * Reads four RTD temperature channels. receive turns each reported value into degrees Celsius in
 * m_in, getIn and its variants return those values with optional Fahrenheit conversion, and
 * toString uses the unit chosen with setGlobalType.
 */
package JalvoVo.Devices.Externals;

import JalvoVo.JniorSession;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class ExternalTypeFC extends ExternalAnalog
{
private int m_type;


public static final int CELSIUS = 0;
public static final int FAHRENHEIT = 1;


public ExternalTypeFC(JniorSession session, long address)
	{
	super(session, address);
	// Sets the display unit for toString. Any value other than CELSIUS or FAHRENHEIT prints
	// Celsius numbers with no unit suffix.
	m_type = CELSIUS;
	m_description = "RTD Temperature Module";
	m_in = new double[4];
	m_unit = new String[]{"", "", "", "", "", ""};
	}

public double getCelsius(int channel)
	{
	return(getIn(channel));
	}

public double getFahrenheit(int channel)
	{
	// For example, 100 C gives 212 F.
	return((getIn(channel) * 9 / 5) + 32);
	}

public double getIn(int channel, int type)
	{
	double in = getIn(channel);
	if(type == FAHRENHEIT) in = (in * 9 / 5) + 32;

	return(in);
	}

public double getIn(int channel)
	{
	if(channel < 1 || channel > 4) throw new IllegalArgumentException("Channel Out of Range.");

	return(m_in[channel - 1]);
	}

public void setGlobalType(int type)
	{
	m_type = type;
	}

public void receive(ByteArrayInputStream stream)
	{
	try
		{
		// The short cast keeps negative readings signed, and values count tenths of a degree: 235
		// becomes 23.5 and -55 becomes -5.5, while 32767 is stored as 65535 with no scaling.
		m_in[0] = (short) getShort(stream);
		m_in[0] = (m_in[0] == 32767) ? 65535 : m_in[0] / 10;

		m_in[1] = (short) getShort(stream);
		m_in[1] = (m_in[1] == 32767) ? 65535 : m_in[1] / 10;

		m_in[2] = (short) getShort(stream);
		m_in[2] = (m_in[2] == 32767) ? 65535 : m_in[2] / 10;

		m_in[3] = (short) getShort(stream);
		m_in[3] = (m_in[3] == 32767) ? 65535 : m_in[3] / 10;

		fireStateChange();
		}
	catch(IOException e)
		{
		e.printStackTrace();
		}
	}

public String toString()
	{
	String s = m_hexAddress + " : " + m_description + " : ";

	for(int x = 0; x < 4; x++)
		{
		if(x > 0) s += ", ";
		s += getIn(x + 1, m_type) + m_unit[x];

		if(m_type == CELSIUS)
			s += " C";
		else if(m_type == FAHRENHEIT)
			s += " F";
		}

	return(s);
	}
}
