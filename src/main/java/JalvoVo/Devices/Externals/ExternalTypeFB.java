/*
 * Controls four relay channels through queued commands. open, close, toggle, pulse and setMask set
 * bits in m_channelMask and values in m_newStates. getWriteBytes packs these into one ten-byte
 * command and then clears the mask and the pulse durations. receive loads the reported states and
 * the remaining pulse times. Callers queue changes first, then fetch the write bytes.
 */
package JalvoVo.Devices.Externals;

import JalvoVo.JniorSession;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class ExternalTypeFB extends Externals
{
private byte[] m_states;
private byte[] m_newStates;
private int[] m_pulseDuration;
private int[] m_pulseRemaining;
/**
 * Bit n set means channel n+1 is included in the next write. Bits accumulate until getWriteBytes
 * resets them.
 */
private byte m_channelMask;


public ExternalTypeFB(JniorSession session, long address)
	{
	super(session, address);
	m_states = new byte[4];
	m_newStates = new byte[4];
	m_pulseDuration = new int[4];
	m_pulseRemaining = new int[4];
	m_description = "4ROUT Digital Module";
	}

public byte getState(int channel)
	{
	if(channel < 1 || channel > 4) throw new IllegalArgumentException("Channel Out of Range.");

	return(m_states[channel - 1]);
	}

public void open(int channel)
	{
	if(channel < 1 || channel > 4) throw new IllegalArgumentException("Channel Out of Range.");

	m_channelMask |= 1 << (channel - 1);
	m_newStates[channel - 1] = 0;
	}

public void close(int channel)
	{
	if(channel < 1 || channel > 4) throw new IllegalArgumentException("Channel Out of Range.");

	m_channelMask |= 1 << (channel - 1);
	m_newStates[channel - 1] = 1;
	}

public void toggle(int channel)
	{
	if(channel < 1 || channel > 4) throw new IllegalArgumentException("Channel Out of Range.");

	m_channelMask |= 1 << (channel - 1);
	// Flips the queued state, not the reported one, so two toggles before a write cancel out.
	m_newStates[channel - 1] = (byte) ((m_newStates[channel - 1] + 1) % 2);
	}

public void pulse(int channel, int state, int duration)
	{
	if(channel < 1 || channel > 4) throw new IllegalArgumentException("Channel Out of Range.");

	m_channelMask |= 1 << (channel - 1);
	m_newStates[channel - 1] = (byte) state;
	m_pulseDuration[channel - 1] = duration;
	}

public void setMask(int mask, int states)
	{
	if(mask < 0 || mask > 15) throw new IllegalArgumentException("Channel Out of Range.");
	if(states < 0 || states > 15) throw new IllegalArgumentException("States Out of Range.");

	// Replaces the mask rather than merging into it, which drops channels queued by earlier calls.
	// For example, setMask(5, 4) selects channels 1 and 3, queuing 0 for channel 1 and 1 for
	// channel 3.
	m_channelMask = (byte) mask;

	m_newStates[0] = (byte) (states & 1);
	m_newStates[1] = (byte) ((states >> 1) & 1);
	m_newStates[2] = (byte) ((states >> 2) & 1);
	m_newStates[3] = (byte) ((states >> 3) & 1);
	}

public String toString()
	{
	String s = m_hexAddress + " : " + m_description + " : ";
	return(s + m_states[0] + ", " + m_states[1] + ", " + m_states[2] + ", " + m_states[3]);
	}

public byte[] getWriteBytes()
	{
	byte[] b = new byte[2 + (4 * 2)];

	b[0] = m_channelMask;
	// After this reset, a second call with no new commands sends a zero mask.
	m_channelMask = 0;

	// Packs the queued states with channel 1 in bit 0. For example, states 1, 0, 1, 1 give 1 + 4 +
	// 8 = 13.
	b[1] = (byte)((m_newStates[3] << 3) + (m_newStates[2] << 2) + (m_newStates[1] << 1) + m_newStates[0]);

	setShort(b, 2, (short) m_pulseDuration[0]);
	setShort(b, 4, (short) m_pulseDuration[1]);
	setShort(b, 6, (short) m_pulseDuration[2]);
	setShort(b, 8, (short) m_pulseDuration[3]);

	// Clearing the durations means each pulse request goes out in one write only.
	m_pulseDuration[0] = 0;
	m_pulseDuration[1] = 0;
	m_pulseDuration[2] = 0;
	m_pulseDuration[3] = 0;

	return(b);
	}

public void receive(ByteArrayInputStream stream)
	{
	try
		{
		// The first byte is read and not used. The second holds the four channel states in bits 0
		// to 3.
		short x = (byte) get(stream);
		short y = (byte) get(stream);

		// Resetting m_newStates to the reported states means toggle and any channel left out of
		// the queue start from the device's current state.
		m_newStates[0] = m_states[0] = (byte)( (y & 1) );
		m_newStates[1] = m_states[1] = (byte)( (y & 2) >> 1 );
		m_newStates[2] = m_states[2] = (byte)( (y & 4) >> 2 );
		m_newStates[3] = m_states[3] = (byte)( (y & 8) >> 3 );

		m_pulseRemaining[0] = getShort(stream);
		m_pulseRemaining[1] = getShort(stream);
		m_pulseRemaining[2] = getShort(stream);
		m_pulseRemaining[3] = getShort(stream);

		fireStateChange();
		}
	catch(IOException e)
		{
		e.printStackTrace();
		}
	}
}
