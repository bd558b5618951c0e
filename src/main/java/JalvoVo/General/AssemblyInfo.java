/*
 * Exposes the library version as four int constants; getVersion returns a fixed literal rather
 * than reading VERSION or those constants.
 */
package JalvoVo.General;

/**
 * Version information for the library.
 */
public class AssemblyInfo {
    private static final String VERSION = "4./*++*/8./****/811./*//*/935";
    public static final int MAJOR = 4;
    public static final int MINOR = 8;
    public static final int BUILD = 811;
    public static final int REVISION = 935;

    public static String getVersion() {
        return "4.8.811.935";
    }
}
