/*
 * Renders one captured packet as a hex dump: a header with direction and time, then rows of 16 hex
 * bytes, gapped after eight, each followed by ASCII.
 */
package JalvoVo.Helpers;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Packet
{
	private String direction;
	public long time;
	public byte[] bytes;

	public Packet(String direction)
	{
		this.direction = direction;
	}

	public String toString()
	{
		StringBuffer text = new StringBuffer();
		StringBuffer sbAscii = new StringBuffer();

		SimpleDateFormat df = new SimpleDateFormat("EEE, yyyy-MM-dd HH:mm:ss.S");
		String strDate = df.format(new Date(time));

		text.append(direction);
		text.append(" @ ");
		text.append(strDate);

		int packetByteIndex;
		for(packetByteIndex = 0; packetByteIndex < bytes.length; packetByteIndex++ )
		{
			// Each row start flushes the previous row's ASCII before the line break; at index 0
			// that text is empty.
			if( packetByteIndex % 16 == 0 )
			{
				text.append("  ");
              	text.append(sbAscii.toString());
				sbAscii = new StringBuffer();
				text.append("\r\n");
			}

			if( packetByteIndex % 16 == 8 )
			{
				sbAscii.append(" ");
				text.append("  ");
			}

			// Bytes are signed, so values 128 and above are negative and show as dots.
			if( bytes[packetByteIndex] >= 32 )
			{
				sbAscii.append( (char)bytes[packetByteIndex] );
			}
			else
			{
				sbAscii.append('.');
			}

			text.append(Integer.toHexString(( bytes[packetByteIndex] & 0xFF ) / 16 ));
			text.append(Integer.toHexString(( bytes[packetByteIndex] & 0xFF ) % 16 ));
			text.append( " " );
		}

		// Pads a short last row so ASCII aligns: 5 bytes add the middle gap plus 11 blank cells.
		int remainder = packetByteIndex % 16;
		if( remainder != 0 )
		{
			if( remainder <= 8 )
			{
				text.append("  ");
			}
			for( int index = 16 - remainder; index > 0; index-- )
			{
				text.append( "   " );
			}
		}

		text.append( "  ");
		text.append(sbAscii.toString());

		return text.toString();
	}
}
