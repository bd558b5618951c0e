package JalvoVo.Helpers;

/**
 * Class for comparing versions.
 */
public class Version implements Comparable
{
	private int     major = 0;
    private int     minor = 0;
    private int     revision = 0;

    public Version(String theVersion)
    {
        String[] pieces = theVersion.split("\\.");
        major = Integer.parseInt(pieces[0]);

		if (pieces.length > 1) {
			minor = Integer.parseInt(pieces[1]);
		}
		if (pieces.length > 2) {
			revision = Integer.parseInt(pieces[2]);
		}
    }

    /**
     * Create a new <code>Version</code> with the given major, minor,
     * and revision numbers.
     *
     * @param major this <code>Version</code>'s major number
     * @param minor this <code>Version</code>'s minor number
     * @param revision this <code>Version</code>'s revision number
     */
    public Version(int major, int minor, int revision)
    {
        this.major = major;
        this.minor = minor;
        this.revision = revision;
    }

    public String toString()
    {
        return (major + "." + minor + "." + revision);
    }

	public int compareTo(Object anotherVersion)
	{
		Version theVersion = (Version)anotherVersion;
		if (this.major == theVersion.major)
		{
			if (this.minor == theVersion.minor)
			{
				return ((Integer)this.revision).compareTo(theVersion.revision);
			}
			else
			{
				return ((Integer)this.minor).compareTo(theVersion.minor);
			}
		}
		else
		{
			return ((Integer)this.major).compareTo(theVersion.major);

		}
	}
}
