/*
 * Models a four-input, two-output analog module. Raw values arrive through receive and are scaled
 * on read against per-channel ranges that setScale picks, and output requests are queued as raw
 * values until getWriteBytes encodes them.
 */
package JalvoVo.Devices.Externals;

import JalvoVo.JniorSession;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class ExternalTypeFE extends ExternalAnalog
{
public static final int RAW = 0;
public static final int MILLIAMPS = 1;
public static final int PERCENTAGE = 2;

public ExternalTypeFE(JniorSession session, long address)
	{
	super(session, address);
	m_description = "4-20ma Analog Module";
	m_in = new double[4];
	m_out = new double[2];
	m_newOut = new double[2];
	m_unit = new String[]{"", "", "", "", "", ""};
	m_min = new int[]{0, 0, 0, 0, 0, 0};
	// Indexes 0 to 3 hold input ranges and 4 to 5 hold output ranges. setScale accepts only
	// channels 1 to 4, so the output ranges stay raw.
	m_max = new int[]{65520, 65520, 65520, 65520, 65520, 65520};
	}

public void setScale(int channel, int scale)
	{
	if(channel < 1 || channel > 4) throw new IllegalArgumentException("Channel Out of Range.");

	switch(scale)
		{
		case RAW:
			m_min[channel - 1] = 0;
			m_max[channel - 1] = 65520;
			return;

		case MILLIAMPS:
			m_min[channel - 1] = 4;
			m_max[channel - 1] = 20;
			return;

		case PERCENTAGE:
			m_min[channel - 1] = 0;
			m_max[channel - 1] = 100;
			return;
		}

	// Reached only when no case matched, in which case m_min and m_max keep their earlier values.
	throw new IllegalArgumentException("Scale Not Known");
	}

public double getIn(int channel)
	{
	if(channel < 1 || channel > 4) throw new IllegalArgumentException("Channel Out of Range.");

	double raw = m_in[channel - 1];
	raw /= 65520;

	// For example, in MILLIAMPS raw 0 reads as 4 mA and raw 32760 as 0.5 * 16 + 4 = 12 mA.
	return(raw * (m_max[channel - 1] - m_min[channel - 1]) + m_min[channel - 1]);
	}

public double getOut(int channel)
	{
	if(channel < 1 || channel > 2) throw new IllegalArgumentException("Channel Out of Range.");

	double raw = m_out[channel - 1];
	raw /= 65520;

	// Channel 1 uses range slot 4 and channel 2 uses slot 5.
	return(raw * (m_max[(channel - 1) + 4] - m_min[(channel - 1) + 4]) + m_min[(channel - 1) + 4]);
	}

public void setOut(int channel, int value)
	{
	setOut(channel, (double) value);
	}

public void setOut(int channel, double percent)
	{
	if(channel < 1 || channel > 2) throw new IllegalArgumentException("Channel Out of Range.");
    if(percent < 0 || percent > 100) throw new IllegalArgumentException("Value Out of Range.");

	// For example, 75 percent queues 49140.
	m_newOut[channel - 1] = 65520 * percent/100;
	}


public byte[] getWriteBytes()
	{
	byte[] b = new byte[2 * 2];

	// The cast keeps the low 16 bits of the truncated value, so 65520 becomes -16.
	setShort(b, 0, (short) m_newOut[0]);
	setShort(b, 2, (short) m_newOut[1]);

	return(b);
	}

public void receive(ByteArrayInputStream stream)
	{
	try
		{
		m_in[0] = getShort(stream);
		m_in[1] = getShort(stream);
		m_in[2] = getShort(stream);
		m_in[3] = getShort(stream);
		// The report holds six shorts: four inputs, then two outputs. The outputs also reset the
		// queue.
		m_newOut[0] = m_out[0] = getShort(stream);
		m_newOut[1] = m_out[1] = getShort(stream);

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
		s += getIn(x + 1) + m_unit[x];
		}

	for(int x = 0; x < 2; x++)
		{
		s += ", ";
		// Output units come from m_unit slots 4 and 5.
		s += getOut(x + 1) + m_unit[x + 4];
		}

	return(s);
	}
}
