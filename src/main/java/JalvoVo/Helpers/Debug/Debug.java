package JalvoVo.Helpers.Debug;

/**
 * Debug output for the library.
 */
public class Debug
{
	/**
	 * Prints the text of the object on one output line.
	 * @param o a message, a Packet or any other object
	 */
	public static void log(Object o)
	{
		System.out.println(o);
	}
}
