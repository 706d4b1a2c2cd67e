// Stand-in for the maker's licence library: it never validates a certificate, every load throws.
package eu.fenvatia.license;

/**
 * The licensee of a certificate (never reached: no certificate loads).
 */
public class Licensee
{
    public String getName1()
    {
        return null;
    }
}
