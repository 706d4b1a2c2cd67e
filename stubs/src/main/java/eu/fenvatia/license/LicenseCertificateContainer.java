// Stand-in for the maker's licence library: it never validates a certificate, every load throws.
package eu.fenvatia.license;

import java.io.File;

/**
 * A container file holding a plain and a crypted certificate. This stand-in recognises no container
 * and loads none.
 */
public class LicenseCertificateContainer
{
    private LicenseCertificateContainer()
    {
    }

    public static boolean isContainerFile(File file)
    {
        return false;
    }

    public static LicenseCertificateContainer load(File file) throws Exception
    {
        throw new Exception("Licence verification is not available: " + file);
    }

    public LicenseCertificate getPlainVersion()
    {
        return null;
    }

    public String getCryptedVersion()
    {
        return null;
    }
}
