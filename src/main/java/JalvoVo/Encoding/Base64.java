/*
 * Encodes a string as Base64, taking each char as one 8-bit value and packing three into 24 bits
 * read as four 6-bit alphabet indexes; splitLines then ends every 76-character run with CRLF.
 */
package JalvoVo.Encoding;

public abstract class Base64
{
    public static final String BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    public static final int SPLIT_LINES_AT = 76;

    public Base64()
    {
    }

    public static String splitLines(String s)
    {
        String s1 = "";
        for(int i = 0; i < s.length(); i += SPLIT_LINES_AT)
            s1 += s.substring(i, Math.min(s.length(), i + SPLIT_LINES_AT))
                + "\r\n";

        return s1;
    }

    public static String base64Encode(String s)
    {
        String s1 = "";
        // Padding count, e.g. length 4 gives i = (3 - 1) % 3 = 2: two NULs are appended, and the
        // last two output chars become "==".
        int i = (3 - s.length() % 3) % 3;
        String s2 = s + ("\000\000").substring(0, i);
        for(int j = 0; j < s2.length(); j += 3)
        {
            int k = (s2.charAt(j) << 16) + (s2.charAt(j + 1) << 8) + s2.charAt(j + 2);
            s1 = s1 + BASE64.charAt(k >> 18 & 0x3f)
                + BASE64.charAt(k >> 12 & 0x3f)
                + BASE64.charAt(k >> 6 & 0x3f)
                + BASE64.charAt(k & 0x3f);

        }

        s1 = s1.substring(0, s1.length() - i);
        s1 += ("==").substring(0, i);
        return splitLines(s1);
    }
}
