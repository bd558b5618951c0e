package JalvoVo.Encoding;

/**
 * CRC-16 (ARC: polynomial 0x8005 reflected, initial value 0) used to stamp and check each frame.
 */
public abstract class CRC16
{
    public static final int POLYNOMIAL = 0xA001;

    public static int crc16(byte[] data, int offset, int length)
    {
        int crc = 0;
        for(int i = offset; i < offset + length; i++)
        {
            crc ^= data[i] & 0xFF;
            for(int bit = 0; bit < 8; bit++)
            {
                if((crc & 1) != 0)
                    crc = (crc >>> 1) ^ POLYNOMIAL;
                else
                    crc >>>= 1;
            }
        }
        return crc;
    }
}
