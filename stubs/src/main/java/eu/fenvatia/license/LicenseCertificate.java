// Stand-in for the maker's licence library: it never validates a certificate, every load throws.
package eu.fenvatia.license;

import java.io.File;
import java.io.InputStream;

/**
 * A licence certificate. This stand-in cannot verify a certificate, so no instance is ever loaded.
 */
public class LicenseCertificate
{
    private LicenseCertificate()
    {
    }

    public static LicenseCertificate load(File file, String licensee) throws Exception
    {
        throw new Exception("Licence verification is not available: " + file);
    }

    public static LicenseCertificate load(InputStream stream, String licensee) throws Exception
    {
        throw new Exception("Licence verification is not available.");
    }

    public long getIssueDate()
    {
        return 0;
    }

    public long getValidUntil()
    {
        return 0;
    }

    public Licensee getLicensee()
    {
        return null;
    }

    public Product queryProduct(String productName)
    {
        return null;
    }

    public LicenseOption queryOption(String productName, String optionName)
    {
        return null;
    }
}
