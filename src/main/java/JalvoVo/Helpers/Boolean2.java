/*
 * Boolean wrapper that also holds a display type, so toString gives enabled/disabled, true/false,
 * yes/no or on/off. Strings parse as true only when they match one of those four true words,
 * ignoring case; anything else is false. Equality, hashing and ordering use the boolean alone, so
 * values of different types are equal.
 */
package JalvoVo.Helpers;

import java.io.Serializable;

public final class Boolean2 implements Serializable, Comparable
{
	/**
	 * A supported representation type.
	 */
	public static final int ENABLE_DISABLE = 1;

	/**
	 * A supported representation type.
	 */
	public static final int TRUE_FALSE = 2;

	/**
	 * A supported representation type.
	 */
	public static final int YES_NO = 3;

	/**
	 * A supported representation type.
	 */
	public static final int ON_OFF = 4;

	/**
	 * Shared constants use TRUE_FALSE; valueOf returns them, so its results always print as true
	 * or false.
	 */
	public static final Boolean2 TRUE = new Boolean2(true);
	public static final Boolean2 FALSE = new Boolean2(false);

	private final boolean value;
	/**
	 * A type code outside the four constants falls to true/false output in toString.
	 */
	private final int type;

	public Boolean2(boolean value)
	{
		this(value,TRUE_FALSE);
	}

	public Boolean2(boolean value, int type)
	{
		this.value = value;
		this.type = type;
	}

	public Boolean2(String string)
	{
		this(toBoolean(string));
	}

	public Boolean2(String string, int type)
	{
		this(toBoolean(string),type);
	}

	/**
	 * Parses obj.toString(), so an object whose text is "Yes" gives true; a null obj throws
	 * NullPointerException.
	 */
	public Boolean2(Object obj, int type)
	{
		this(toBoolean(obj.toString()),type);
	}

	public static boolean parseBoolean(String s)
	{
		return toBoolean(s);
	}

	public boolean booleanValue()
	{
		return value;
	}

	public static Boolean2 valueOf(boolean b)
	{
		return b ? TRUE : FALSE;
	}

	public static Boolean2 valueOf(String s)
	{
		return toBoolean(s) ? TRUE : FALSE;
	}

	public static String toString(boolean b)
	{
		return b ? "true" : "false";
	}

	public String toString()
	{
		String res;
		switch(type)
		{
			case ENABLE_DISABLE: res = value ? "enabled" : "disabled"; break;
			case YES_NO: res = value ? "yes" : "no"; break;
			case ON_OFF: res = value ? "on" : "off"; break;
			default: res = value ? "true" : "false"; break;
		}
		return res;
	}

	public int hashCode()
	{
		return value ? 1231 : 1237;
	}

	public boolean equals(Object obj)
	{
		if(obj instanceof Boolean2)
			return (value == ((Boolean2)obj).booleanValue());

		return false;
	}

	public static boolean getBoolean(String s)
	{
		return toBoolean(s);
	}

	/**
	 * Body of Comparable enforcement
	 * @param object Object to compare.
	 * @return 0 if equal, 1 if this value is true, -1 otherwise
	 */
	public int compareTo(Object object)
	{
		// Casts without a type check, so a non-Boolean2 argument throws ClassCastException; false
		// sorts before true.
		return (((Boolean2)object).value == this.value) ? 0 : (value ? 1 : -1);
	}

	/**
	 * Worker method
	 * @param s String to parse to a boolean
	 * @return boolean
	 */
	private static boolean toBoolean(String s)
	{
		if(s.equalsIgnoreCase("true")
			|| s.equalsIgnoreCase("enabled")
			|| s.equalsIgnoreCase("on")
				|| s.equalsIgnoreCase("yes"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
