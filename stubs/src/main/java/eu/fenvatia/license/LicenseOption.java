// Stand-in for the maker's licence library: it never validates a certificate, every load throws.
package eu.fenvatia.license;

/**
 * An option of a licensed product (never reached: no certificate loads).
 */
public class LicenseOption
{
    public String getValue()
    {
        return null;
    }
}
