/*
 * Holds the version numbers; asString joins them into "1.6.3 Build-17" for the window title.
 */
package ix.graphs;

public class Version
{
    final public static int Major = 1;
    final public static int Minor = 6;
    final public static int Patch = 3;
    final public static int Build = 17;

    public static String asString()
    {
        return Major + "." + Minor + "." + Patch + " Build-" + Build;
    }
}
