/* Stand-in for the ELO client API, written from the callers (file-backed, see de.elo.ix.client.LocalRepository). */
package de.elo.utils.sec;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible password encoding: DES with a fixed key, Base64 text behind a marker, e.g. "{DES}kq3...". It hides a
 * password from a casual look at a file, nothing more. Values written by the real ELO tools are not readable.
 */
public class DesEncryption {

    private static final String MARKER = "{DES}";
    private static final byte[] KEY = "ixStnd01".getBytes(StandardCharsets.US_ASCII);

    /** True for text in the encoded form (marker plus Base64 of whole cipher blocks); false for null. */
    public static boolean isEncrypted(String value) {
        return isEncoded(value, MARKER);
    }

    public String decrypt(String encrypted) throws Exception {
        return decode(encrypted, MARKER);
    }

    public String decryptIfEncrypted(String value) throws Exception {
        return isEncrypted(value) ? decrypt(value) : value;
    }

    /** Encodes plain text as marker + Base64(DES(text)). */
    public static String encode(String plain, String marker) throws Exception {
        return marker + Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    /** Reverses encode; throws for text not in that form. */
    public static String decode(String encoded, String marker) throws Exception {
        if (!isEncoded(encoded, marker)) throw new IllegalArgumentException("Value is not encoded");
        Cipher cipher = cipher(Cipher.DECRYPT_MODE);
        byte[] data = Base64.getDecoder().decode(encoded.substring(marker.length()));
        return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY, "DES"));
        return cipher;
    }

    public static boolean isEncoded(String value, String marker) {
        if (value == null || !value.startsWith(marker)) return false;
        try {
            byte[] data = Base64.getDecoder().decode(value.substring(marker.length()));
            return data.length > 0 && data.length % 8 == 0;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
