/*
 * Drives a three-channel dimmer whose levels are raw values from 0 to 65520. setOut queues a
 * percentage in m_newOut, getWriteBytes encodes that queue, and receive refreshes both the
 * reported and the queued levels from the device report.
 */
package JalvoVo.Devices.Externals;

import JalvoVo.JniorSession;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class ExternalTypeF9 extends ExternalAnalog
{
public ExternalTypeF9(JniorSession session, long address)
   {
   super(session, address);
   m_description = "3 Channel Dimmer Module";
   m_out = new double[3];
   m_newOut = new double[3];
   m_unit = new String[]{"", "", ""};
   m_min = new int[]{0, 0, 0};
   // With min at 0 and max at the raw full scale, getOut returns the raw level unchanged.
   m_max = new int[]{65520, 65520, 65520};
   }

public double getOut(int channel)
	{
	if(channel < 1 || channel > 3) throw new IllegalArgumentException("Channel Out of Range.");

	double raw = m_out[channel - 1];
	raw /= 65520;

	return(raw * (m_max[channel - 1] - m_min[channel - 1]) + m_min[channel - 1]);
	}

public void setOut(int channel, int value)
	{
	// The int is also taken as a percent, not as a raw level.
	setOut(channel, (double) value);
	}

public void setOut(int channel, double percent)
	{
	if(channel < 1 || channel > 3) throw new IllegalArgumentException("Channel Out of Range.");
    if(percent < 0 || percent > 100) throw new IllegalArgumentException("Value Out of Range.");

	// For example, 50 percent queues 65520 * 50 / 100 = 32760.
	m_newOut[channel - 1] = 65520 * percent/100;
	}

public byte[] getWriteBytes()
	{
	byte[] b = new byte[4 * 4];

	// Only the first six of the sixteen bytes are filled. Each queued level is written plus one,
	// so 32760 goes out as 32761.
	setShort(b, 0, (short) (m_newOut[0] + 1));
	setShort(b, 2, (short) (m_newOut[1] + 1));
	setShort(b, 4, (short) (m_newOut[2] + 1));

	return(b);
	}

public void receive(ByteArrayInputStream stream)
	{
	try
		{
		// Because the reading is also copied into m_newOut, a later write repeats the reported
		// levels unless setOut changed them.
		m_newOut[0] = m_out[0] = getShort(stream);
		m_newOut[1] = m_out[1] = getShort(stream);
		m_newOut[2] = m_out[2] = getShort(stream);

		// Ten trailing bytes follow the three levels and are skipped.
		stream.skip(2 * 5);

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

	for(int x = 0; x < 3; x++)
		{
		if(x > 0) s += ", ";
		s += getOut(x + 1) + m_unit[x];
		}

	return(s);
	}
}
