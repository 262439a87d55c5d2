package biz.c24.io.api.data;

import java.util.Base64;

/**
 * Plain Base64 (RFC 4648, with padding) for the data the library keeps as text, such as licence
 * checksums and encrypted passwords.
 */
public final class Base64Utils {

    private Base64Utils() {
    }

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * @throws IllegalArgumentException if the text is not Base64
     */
    public static byte[] decode(String text) {
        return Base64.getDecoder().decode(text);
    }
}
