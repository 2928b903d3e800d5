package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;

/**
 * PEM (RFC 7468) encoding and decoding of certificates, requests and PKCS#7 files.
 */
public final class PemCodec {

    private PemCodec() {
    }

    /** Returns the DER content of the first PEM block; input without a PEM header is read as Base64. */
    public static byte[] decodePem(byte[] pem) throws ParseException {
        String text = new String(pem, StandardCharsets.US_ASCII);
        int begin = text.indexOf("-----BEGIN ");
        if (begin >= 0) {
            int start = text.indexOf("-----", begin + 11);
            int end = text.indexOf("-----END ", start + 5);
            if (start < 0 || end < 0) {
                throw new ParseException("Incomplete PEM block", begin);
            }
            text = text.substring(start + 5, end);
        }
        try {
            return Base64Codec.decode(text);
        } catch (IllegalArgumentException e) {
            throw new ParseException("Invalid PEM content: " + e.getMessage(), 0);
        }
    }

    /** Returns the DER content of every PEM block, each with its label (e.g. "CERTIFICATE") as content type. */
    public static UploadedFile[] decode(byte[] pem) throws ParseException {
        String text = new String(pem, StandardCharsets.US_ASCII);
        java.util.List<UploadedFile> blocks = new java.util.ArrayList<>();
        for (int begin = text.indexOf("-----BEGIN "); begin >= 0; begin = text.indexOf("-----BEGIN ", begin + 11)) {
            int labelEnd = text.indexOf("-----", begin + 11);
            int end = labelEnd < 0 ? -1 : text.indexOf("-----END ", labelEnd + 5);
            if (end < 0) {
                throw new ParseException("Incomplete PEM block", begin);
            }
            try {
                blocks.add(new UploadedFile(Base64Codec.decode(text.substring(labelEnd + 5, end)), text.substring(begin + 11, labelEnd), null));
            } catch (IllegalArgumentException e) {
                throw new ParseException("Invalid PEM content: " + e.getMessage(), begin);
            }
        }
        return blocks.toArray(new UploadedFile[0]);
    }

    public static String encodeCertificate(byte[] der) {
        return encode("CERTIFICATE", der, 64);
    }

    /**
     * @param lineGroups the line length in groups of 8 characters
     */
    public static String encodePkcs7(byte[] der, int lineGroups) {
        return encode("PKCS7", der, 8 * lineGroups);
    }

    private static String encode(String label, byte[] der, int lineLength) {
        String b64 = Base64Codec.encode(der);
        StringBuilder sb = new StringBuilder("-----BEGIN ").append(label).append("-----\n");
        for (int i = 0; i < b64.length(); i += lineLength) {
            sb.append(b64, i, Math.min(b64.length(), i + lineLength)).append('\n');
        }
        return sb.append("-----END ").append(label).append("-----\n").toString();
    }
}
