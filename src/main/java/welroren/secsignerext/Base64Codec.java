package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 encoding and decoding, standard (RFC 4648 section 4) and URL-safe without padding
 * (section 5).
 */
public final class Base64Codec {

    private Base64Codec() {
    }

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /** Encodes the UTF-8 bytes of the text. */
    public static String encode(String text) {
        return encode(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @param lineBreaks true to break the output into lines of 64 characters
     * @return the encoding as ASCII bytes
     */
    public static byte[] encode(byte[] data, boolean lineBreaks) {
        return (lineBreaks ? Base64.getMimeEncoder(64, new byte[] {'\r', '\n'}) : Base64.getEncoder()).encode(data);
    }

    public static String encodeBase64Url(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    public static byte[] encodeUrlToBytes(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encode(data);
    }

    /** Decodes standard or URL-safe Base64; white space and line breaks are skipped. Null gives null. */
    public static byte[] decode(String text) {
        if (text == null) {
            return null;
        }
        return Base64.getMimeDecoder().decode(text.replace('-', '+').replace('_', '/'));
    }

    public static byte[] decodeBase64Url(String text) {
        return Base64.getUrlDecoder().decode(text.trim().replace("=", ""));
    }
}
