package JalvoVo.Helpers;

/**
 * Version information for the helper library.
 */
public class HelperLibrary
{
    private static final String VERSION = "1.6.401.1616";

	public static String getVersion()
	{
        return VERSION;
	}
}
