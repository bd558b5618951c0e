/*
 * Parses version strings into major, minor and revision numbers and orders versions numerically by
 * major, then minor, then revision.
 */
package JalvoVo;

public class Version implements Comparable {
    private int major;
    private int minor;
    private int revision;

    /**
     * Drops every "v" and turns "-rc", "-b" and "-a" into dots before splitting. "v1.2-rc3" gives
     * 1.2.3, and "v4" gives 4.0.0. Parts after the third are ignored, and a part that is not a
     * number throws NumberFormatException.
     */
    public Version(String version) {
        version = version.replace("v", "");
        version = version.replace("-rc", ".");
        version = version.replace("-b", ".");
        version = version.replace("-a", ".");

        String[] parts = version.split("\\.");

        major = Integer.parseInt(parts[0]);
        if(parts.length > 1)
            minor = Integer.parseInt(parts[1]);
        if(parts.length > 2)
            revision = Integer.parseInt(parts[2]);
    }

    public Version(int major, int minor, int revision) {
        this.major = major;
        this.minor = minor;
        this.revision = revision;
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + revision;
    }

    public int compareTo(Object o) {
        Version v = (Version)o;

        if(this.major == v.major) {
            if(this.minor == v.minor) {
                return new Integer(this.revision).compareTo(new Integer(v.revision));
            }
            else {
                return new Integer(this.minor).compareTo(new Integer(v.minor));
            }
        }

        return new Integer(this.major).compareTo(new Integer(v.major));
    }
}
