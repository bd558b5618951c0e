/*
 * Exposes the program version as four int parts and as a dotted string.
 */
package JalvoVo.Helpers.General;

public class AssemblyInfo {




    private static final String VERSION = "1./*++*/6./****/401./*//*/1616";
    
   
    public static final int MAJOR = 1;
    public static final int MINOR = 6;
    public static final int BUILD = 401;
    public static final int REVISION = 1616;

    public static String getVersion(){
        // A fixed literal, so editing the constants does not change this text.
        return "1.6.401.1616";
    }
}
