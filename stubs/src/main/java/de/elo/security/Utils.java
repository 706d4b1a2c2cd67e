/* Stand-in for the ELO client API, written from the callers (file-backed, see de.elo.ix.client.LocalRepository). */
package de.elo.security;

import de.elo.utils.sec.DesEncryption;

/** Password encoding "1" of configuration files: same scheme as DesEncryption with the marker "{ENC1}". */
public class Utils {

    private static final String MARKER = "{ENC1}";

    public static boolean isEncrypted1(String value) {
        return DesEncryption.isEncoded(value, MARKER);
    }

    public static String encryptPassword1(String plain) throws Exception {
        return DesEncryption.encode(plain, MARKER);
    }

    public static String decryptPassword1(String encrypted) throws Exception {
        return DesEncryption.decode(encrypted, MARKER);
    }
}
