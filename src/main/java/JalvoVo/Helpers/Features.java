/*
 * Decides whether a feature exists in an OS version by comparing it with that feature's minimum
 * version in a static table. isFeatureAvailable builds the table on first use; getAvailVersion
 * reads it without building it, so it relies on an earlier call.
 */
package JalvoVo.Helpers;

import java.util.Hashtable;

public class Features
{
	private static Hashtable featureHistory = null;
	public static final String EXTERNAL_DEVICES = "External Devices";
	public static final String TYPE26 = "Type26";
	/**
	 * Descriptive names are aliases of the type keys, so either spelling finds the same table
	 * entry.
	 */
	public static final String SMART_BATTERY = TYPE26;
	public static final String TYPEFE = "TypeFE";
	public static final String FOUR_TWENTY_MA = TYPEFE;
	public static final String TYPEFD = "TypeFD";
	public static final String TEN_VOLT = TYPEFD;
	public static final String TYPEFC = "TypeFC";
	public static final String RTD = TYPEFC;
	public static final String TYPEFB = "TypeFB";
	public static final String FOUR_ROUT = TYPEFB;
	public static final String TYPEFA = "TypeFA";
	public static final String JNIOR_CONTROL_PANEL = TYPEFA;

	public Features()
	{
		featureHistory = new Hashtable();
		featureHistory.put(EXTERNAL_DEVICES,"2.03.3");
		featureHistory.put(TYPEFE,"2.11.275");
		featureHistory.put(TYPEFD,"2.11.275");
		featureHistory.put(TYPE26,"2.12.51");
		featureHistory.put(TYPEFC,"2.13.86");
		featureHistory.put(TYPEFB,"2.14.17");
		featureHistory.put(TYPEFA,"4.1");
	}

   public static boolean isFeatureAvailable(String feature, Version ver)
   {
	  if(featureHistory == null)
	  {
		  new Features();
	  }

	  boolean avail = featureHistory.containsKey(feature);
	  if(avail == true)
	  {
		  String minVer = (String)featureHistory.get(feature);
		  // Available when ver is at least the minimum: 2.12.51 against 2.11.275 ties on major, 12
		  // > 11 on minor, so true; unknown features stay false.
		  avail = (ver.compareTo(new Version(minVer)) >= 0);
	  }
	  return avail;
   }

   public static String getAvailVersion(String feature)
   {
	   return "Device available in OS version " + featureHistory.get(feature) + " or later";
   }
}
