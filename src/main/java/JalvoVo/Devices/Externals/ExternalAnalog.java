/*
 * Base for analog expansion modules: it declares per-channel arrays that each subclass sizes and
 * fills in its own constructor, plus channel methods that the subclasses override with logic for
 * their own device.
 */
package JalvoVo.Devices.Externals;

import JalvoVo.Exceptions.NotYetImplementedException;
import JalvoVo.JniorSession;

public class ExternalAnalog extends Externals
{
/**
 * Latest input readings. Nothing is allocated here, so a subclass with no inputs leaves it unset.
 */
protected double[] m_in;
protected double[] m_out;
/**
 * Queued output values for the next write, kept apart from m_out, which holds the levels the
 * device last reported.
 */
protected double[] m_newOut;

protected String[] m_unit;
/**
 * m_min and m_max give the range that a raw value from 0 to 65520 is mapped onto.
 */
protected int[] m_min;
protected int[] m_max;

public ExternalAnalog(JniorSession session, long address)
   {
   super(session, address);
   }

public void setScale(int channel, int scale)
	{
	try
		{
		throw new NotYetImplementedException();
		}
	catch(Exception e)
		{
		e.printStackTrace();
		}
	}

public double getIn(int channel)
	{
	try
		{
		throw new NotYetImplementedException();
		}
	catch(Exception e)
		{
		e.printStackTrace();
		}

	return(0);
	}

public double getOut(int channel)
	{
	try
		{
		throw new NotYetImplementedException();
		}
	catch(Exception e)
		{
		e.printStackTrace();
		}

	return(0);
	}

public void setOut(int channel, int value)
	{
	try
		{
		throw new NotYetImplementedException();
		}
	catch(Exception e)
		{
		e.printStackTrace();
		}
	}
}
