/*
 * Models an ASN.1 OBJECT IDENTIFIER by its complete DER encoding and converts between that
 * encoding and the dotted text form. The private der method turns a dotted string into the tag
 * 0x06, a one-byte length and base-128 content, and every public constant is built with it when
 * the class loads. Instances come from of(byte[]), which checks and copies such an encoding, from
 * of(String), or from fromContent for bare content bytes. Every instance keeps the full encoding,
 * so equals, hashCode and matches compare tag, length and content together, and getOidString
 * reverses der for display.
 */
package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * An ASN.1 OBJECT IDENTIFIER. The constants hold the DER encoding (tag, length and content) of the
 * identifiers the program knows; {@link #of(byte[])} turns one into an instance.
 */
public final class ObjectIdentifier extends ASN1Object {

    // X.500 attribute types
    public static final byte[] COMMON_NAME = der("2.5.4.3");
    public static final byte[] SURNAME = der("2.5.4.4");
    public static final byte[] SERIAL_NUMBER = der("2.5.4.5");
    public static final byte[] COUNTRY = der("2.5.4.6");
    public static final byte[] LOCALITY = der("2.5.4.7");
    public static final byte[] STATE = der("2.5.4.8");
    public static final byte[] STREET = der("2.5.4.9");
    public static final byte[] ORGANIZATION = der("2.5.4.10");
    public static final byte[] ORGANIZATIONAL_UNIT = der("2.5.4.11");
    public static final byte[] TITLE = der("2.5.4.12");
    public static final byte[] DESCRIPTION = der("2.5.4.13");
    public static final byte[] GIVEN_NAME = der("2.5.4.42");
    public static final byte[] DN_QUALIFIER = der("2.5.4.46");
    public static final byte[] ROLE_ATTRIBUTE = der("2.5.4.72");
    public static final byte[] EMAIL_ADDRESS = der("1.2.840.113549.1.9.1");
    /**
     * Arcs above 127 take more than one byte: 2342 has 12 bits, so der writes two 7-bit groups, 18
     * and 38, as 0x92 0x26, the first with its high bit set.
     */
    public static final byte[] USER_ID = der("0.9.2342.19200300.100.1.1");
    public static final byte[] DOMAIN_COMPONENT = der("0.9.2342.19200300.100.1.25");
    public static final byte[] DATE_ATTRIBUTE = der("1.3.6.1.5.5.7.9.1");
    public static final byte[] PLACE_OF_BIRTH = der("1.3.6.1.5.5.7.9.2");
    public static final byte[] PERMANENT_ID = der("1.3.6.1.5.5.7.8.3");
    public static final byte[] MS_PRINCIPAL_NAME = der("1.3.6.1.4.1.311.20.2.3");

    // X.509 and CRL extensions
    public static final byte[] SUBJECT_KEY_IDENTIFIER = der("2.5.29.14");
    public static final byte[] KEY_USAGE = der("2.5.29.15");
    public static final byte[] PRIVATE_KEY_USAGE_PERIOD = der("2.5.29.16");
    public static final byte[] SUBJECT_ALT_NAME = der("2.5.29.17");
    public static final byte[] ATTRIBUTE_TABLE = der("2.5.29.9");
    public static final byte[] BASIC_CONSTRAINTS = der("2.5.29.19");
    public static final byte[] INTEGER_EXTENSION = der("2.5.29.20");
    public static final byte[] REASON_CODE = der("2.5.29.21");
    public static final byte[] ISSUING_DISTRIBUTION_POINT = der("2.5.29.28");
    public static final byte[] CERTIFICATE_ISSUER = der("2.5.29.29");
    public static final byte[] NAME_CONSTRAINTS = der("2.5.29.30");
    public static final byte[] CRL_DISTRIBUTION_POINTS = der("2.5.29.31");
    public static final byte[] ANY_POLICY = der("2.5.29.32.0");
    public static final byte[] POLICY_CONSTRAINTS_EXT = der("2.5.29.34");
    public static final byte[] AUTHORITY_KEY_IDENTIFIER = der("2.5.29.35");
    public static final byte[] POLICY_CONSTRAINTS = der("2.5.29.36");
    public static final byte[] EXTENDED_KEY_USAGE = der("2.5.29.37");
    public static final byte[] SKIP_CERTS = der("2.5.29.54");
    public static final byte[] AUTHORITY_INFO_ACCESS = der("1.3.6.1.5.5.7.1.1");
    public static final byte[] QC_STATEMENTS = der("1.3.6.1.5.5.7.1.3");
    public static final byte[] AUTHORITY_INFO_ACCESS_ALT = der("1.3.6.1.5.5.7.1.11");
    public static final byte[] PROXY_EXTENSION = der("1.3.6.1.5.5.7.1.14");
    public static final byte[] BLANK_EXTENSION = der("1.3.6.1.5.5.7.48.1.5");
    public static final byte[] SERVICE_LOCATOR = der("1.3.6.1.5.5.7.48.1.7");
    public static final byte[] NETSCAPE_CERT_TYPE = der("2.16.840.1.113730.1.1");
    public static final byte[] ENTRUST_EXTENSION = der("1.2.840.113533.7.65.0");
    public static final byte[] VALIDITY_MODEL = der("1.3.6.1.4.1.8301.3.5");
    public static final byte[] CHAIN_MODEL = der("1.3.6.1.4.1.8301.3.5.1");
    public static final byte[] REJECTED_VALIDITY_MODEL = der("1.3.6.1.4.1.8301.3.5.2");

    // Common PKI (ISIS-MTT) extensions
    public static final byte[] DATE_EXTENSION = der("1.3.36.8.3.1");
    public static final byte[] PROCURATION = der("1.3.36.8.3.2");
    public static final byte[] ADMISSIONS = der("1.3.36.8.3.3");
    public static final byte[] MONETARY_VALUE = der("1.3.36.8.3.4");
    public static final byte[] AGE_EXTENSION = der("1.3.36.8.3.5");
    public static final byte[] TEXT_CONTENT = der("1.3.36.8.3.6");
    public static final byte[] TEXT_EXTENSION = der("1.3.36.8.3.8");
    public static final byte[] ISIS_REQ_CERT = der("1.3.36.8.3.10");
    public static final byte[] CERT_HASH_INFO = der("1.3.36.8.3.13");
    public static final byte[] NAME_EXTENSION = der("1.3.36.8.3.14");
    public static final byte[] ADDITIONAL_TEXT = der("1.3.36.8.3.15");
    public static final byte[] BOOLEAN_EXTENSION = der("1.3.36.8.5.1");
    public static final byte[] BOOLEAN_EXTENSION_ALT = der("0.2.262.1.10.12.0");

    // ETSI qualified certificate statements
    public static final byte[] QC_COMPLIANCE = der("0.4.0.1862.1.1");
    public static final byte[] QC_SSCD = der("0.4.0.1862.1.4");
    public static final byte[] MONETARY_VALUE_ALT = der("0.4.0.1862.1.2");
    public static final byte[] QC_TYPE = der("0.4.0.1862.1.6");
    public static final byte[] QC_TYPE_ESIGN = der("0.4.0.1862.1.6.1");
    public static final byte[] QC_TYPE_ESEAL = der("0.4.0.1862.1.6.2");
    public static final byte[] QC_TYPE_WEB = der("0.4.0.1862.1.6.3");
    public static final byte[] QC_COUNTRIES = der("0.4.0.1862.1.7");
    public static final byte[] LEGAL_QC_TYPE = der("0.4.0.194121.1.2");
    public static final byte[] LEGAL_QC_TYPE_2 = der("0.4.0.194121.1.3");
    public static final byte[] LEGAL_QC_TYPE_3 = der("0.4.0.194121.1.4");
    public static final byte[] TRUSTED_LIST_SIGNING = der("0.4.0.2231.3.0");

    // access methods and extended key usages
    public static final byte[] ACCESS_METHOD_OCSP = der("1.3.6.1.5.5.7.48.1");
    public static final byte[] OCSP_BASIC = der("1.3.6.1.5.5.7.48.1.1");
    public static final byte[] OCSP_NONCE = der("1.3.6.1.5.5.7.48.1.2");
    public static final byte[] RETRIEVE_IF_ALLOWED = der("1.3.36.8.3.9");
    public static final byte[] ACCESS_METHOD_CA_ISSUERS = der("1.3.6.1.5.5.7.48.2");
    public static final byte[] ACCESS_METHOD_TIMESTAMPING = der("1.3.6.1.5.5.7.48.3");
    public static final byte[] ACCESS_METHOD_DVCS = der("1.3.6.1.5.5.7.48.4");
    public static final byte[] ACCESS_METHOD_REPOSITORY = der("1.3.6.1.5.5.7.48.5");
    public static final byte[] SERVER_AUTH = der("1.3.6.1.5.5.7.3.1");
    public static final byte[] CLIENT_AUTH = der("1.3.6.1.5.5.7.3.2");
    public static final byte[] CODE_SIGNING = der("1.3.6.1.5.5.7.3.3");
    public static final byte[] EMAIL_PROTECTION = der("1.3.6.1.5.5.7.3.4");
    public static final byte[] IPSEC_END_SYSTEM = der("1.3.6.1.5.5.7.3.5");
    public static final byte[] IPSEC_TUNNEL = der("1.3.6.1.5.5.7.3.6");
    public static final byte[] IPSEC_USER = der("1.3.6.1.5.5.7.3.7");
    public static final byte[] TIME_STAMPING = der("1.3.6.1.5.5.7.3.8");
    public static final byte[] OCSP_SIGNING = der("1.3.6.1.5.5.7.3.9");
    public static final byte[] IKE = der("1.3.6.1.5.5.7.3.17");
    public static final byte[] SIGN_KDC_RESP = der("1.3.6.1.5.2.3.5");
    public static final byte[] MS_CODE_IND = der("1.3.6.1.4.1.311.2.1.21");
    public static final byte[] MS_SMARTCARD_LOGON = der("1.3.6.1.4.1.311.20.2.2");
    public static final byte[] IMPLICIT_CONFIRM = der("1.3.6.1.5.5.7.4.13");

    // algorithms
    public static final byte[] SHA1 = der("1.3.14.3.2.26");
    public static final byte[] DEFAULT_DIGEST_ALGORITHM = der("2.16.840.1.101.3.4.2.1");
    public static final byte[] RSA_ENCRYPTION = der("1.2.840.113549.1.1.1");
    public static final byte[] MD2_WITH_RSA = der("1.2.840.113549.1.1.2");
    public static final byte[] RC4_WITH_RSA = der("1.2.840.113549.1.1.3");
    public static final byte[] MD5_WITH_RSA = der("1.2.840.113549.1.1.4");
    public static final byte[] SHA1_WITH_RSA = der("1.2.840.113549.1.1.5");
    public static final byte[] MGF1 = der("1.2.840.113549.1.1.8");
    public static final byte[] RSASSA_PSS = der("1.2.840.113549.1.1.10");
    public static final byte[] SHA256_WITH_RSA = der("1.2.840.113549.1.1.11");
    public static final byte[] SHA384_WITH_RSA = der("1.2.840.113549.1.1.12");
    public static final byte[] SHA512_WITH_RSA = der("1.2.840.113549.1.1.13");
    public static final byte[] SHA224_WITH_RSA = der("1.2.840.113549.1.1.14");
    public static final byte[] RSA_WITH_SHA512_DIGEST = der("1.2.840.113549.1.1.16");
    public static final byte[] DIGEST_BUILDER_WITH_RSA = der("1.3.14.3.2.29");
    public static final byte[] SHA3_224_WITH_RSA = der("2.16.840.1.101.3.4.3.13");
    public static final byte[] SHA3_256_WITH_RSA = der("2.16.840.1.101.3.4.3.14");
    public static final byte[] SHA3_384_WITH_RSA = der("2.16.840.1.101.3.4.3.15");
    public static final byte[] SHA3_512_WITH_RSA = der("2.16.840.1.101.3.4.3.16");
    public static final byte[] EC_PUBLIC_KEY = der("1.2.840.10045.2.1");
    public static final byte[] ECDSA_WITH_SHA1 = der("1.2.840.10045.4.1");
    public static final byte[] ECDSA_WITH_SHA224 = der("1.2.840.10045.4.3.1");
    public static final byte[] ECDSA_WITH_SHA256 = der("1.2.840.10045.4.3.2");
    public static final byte[] ECDSA_WITH_SHA384 = der("1.2.840.10045.4.3.3");
    public static final byte[] ECDSA_WITH_SHA512 = der("1.2.840.10045.4.3.4");
    public static final byte[] ECDSA_WITH_SHA3_224 = der("2.16.840.1.101.3.4.3.9");
    public static final byte[] ECDSA_WITH_SHA3_256 = der("2.16.840.1.101.3.4.3.10");
    public static final byte[] ECDSA_WITH_SHA3_384 = der("2.16.840.1.101.3.4.3.11");
    public static final byte[] ECDSA_WITH_SHA3_512 = der("2.16.840.1.101.3.4.3.12");
    public static final byte[] PLAIN_ECDSA_SHA1 = der("0.4.0.127.0.7.1.1.4.1.1");
    public static final byte[] PLAIN_ECDSA_SHA224 = der("0.4.0.127.0.7.1.1.4.1.2");
    public static final byte[] PLAIN_ECDSA_SHA256 = der("0.4.0.127.0.7.1.1.4.1.3");
    public static final byte[] PLAIN_ECDSA_SHA384 = der("0.4.0.127.0.7.1.1.4.1.4");
    public static final byte[] PLAIN_ECDSA_SHA512 = der("0.4.0.127.0.7.1.1.4.1.5");
    public static final byte[] PLAIN_ECDSA_RIPEMD160 = der("0.4.0.127.0.7.1.1.4.1.6");
    public static final byte[] PLAIN_ECDSA_SHA3_224 = der("0.4.0.127.0.7.1.1.4.1.8");
    public static final byte[] PLAIN_ECDSA_SHA3_256 = der("0.4.0.127.0.7.1.1.4.1.9");
    public static final byte[] PLAIN_ECDSA_SHA3_384 = der("0.4.0.127.0.7.1.1.4.1.10");
    public static final byte[] PLAIN_ECDSA_SHA3_512 = der("0.4.0.127.0.7.1.1.4.1.11");
    public static final byte[] HMAC_SHA1 = der("1.2.840.113549.2.7");
    public static final byte[] HMAC_SHA256 = der("1.2.840.113549.2.9");
    public static final byte[] PBKDF2 = der("1.2.840.113549.1.5.12");
    public static final byte[] TRIPLE_DES = der("1.2.840.113549.3.7");
    public static final byte[] AES_128 = der("2.16.840.1.101.3.4.1.2");
    public static final byte[] AES_256 = der("2.16.840.1.101.3.4.1.42");

    // the program's own identifiers, numbered under 2.25
    public static final byte[] OID_DEFAULT_EXTENSION = der("2.25.1");
    /**
     * Under 2.25 the first subidentifier is 40 × 2 + 25 = 105, which fits one byte, 0x69, so this
     * constant encodes as 06 02 69 02.
     */
    public static final byte[] DEFAULT_EXTENSION = der("2.25.2");
    public static final byte[] CERTIFICATE_ATTRIBUTES = der("2.25.3");
    public static final byte[] STRING_EXTENSION = der("2.25.4");
    public static final byte[] TEXT_CONTENT_ALT = der("2.25.5");
    public static final byte[] PASS_THROUGH_EXTENSION = der("2.25.6");
    public static final byte[] PASS_THROUGH_EXTENSION_ALT = der("2.25.7");
    public static final byte[] STRING_PAIRS = der("2.25.8");
    public static final byte[] TEXT_VALUE = der("2.25.9");
    public static final byte[] TEXT_VALUE_B = der("2.25.10");
    public static final byte[] TEXT_VALUE_C = der("2.25.11");
    public static final byte[] COMPLEMENTARY_TEXT = der("2.25.12");
    public static final byte[] TEXT_ATTRIBUTE = der("2.25.13");
    public static final byte[] OTHER_TEXT = der("2.25.14");
    public static final byte[] GENERIC_EXTENSION = der("2.25.15");
    public static final byte[] GENERIC_EXTENSION_VALUE = der("2.25.16");
    public static final byte[] DELEGATING_CONTENT = der("2.25.17");
    public static final byte[] ENUMERATED_EXTENSION = der("2.25.18");
    public static final byte[] RAW_STRING_EXTENSION = der("2.25.19");
    public static final byte[] CERT_KEY_INDEX = der("2.25.20");
    public static final byte[] RAW_VALUE_EXTENSION = der("2.25.21");
    public static final byte[] RAW_VALUE_EXTENSION_2 = der("2.25.22");
    public static final byte[] RAW_VALUE_EXTENSION_3 = der("2.25.23");
    public static final byte[] NTP_TIME_INFO = der("2.25.24");
    public static final byte[] TIMING_POLICY = der("2.25.25");
    public static final byte[] NOTICE_EXTENSION = der("2.25.26");
    public static final byte[] SIGNER_EXTENSION = der("2.25.27");
    public static final byte[] CHAIN_EXTENSION = der("2.25.28");
    public static final byte[] REFERENCE_EXTENSION = der("2.25.29");
    public static final byte[] EMPTY_VALUE = der("2.25.30");
    public static final byte[] CSM_REVOCATION_PASSWORD = der("2.25.31");
    public static final byte[] CSM_AUTHORITY_REVOCATION_PASSWORD = der("2.25.32");
    public static final byte[] TEXT_VALUE_EXTENSION = der("2.25.33");
    public static final byte[] TEXT_VALUE_EXTENSION_B = der("2.25.34");
    public static final byte[] TEXT_VALUE_EXTENSION_C = der("2.25.35");
    public static final byte[] NAME_ATTRIBUTES = der("2.25.36");
    public static final byte[] NULL_TAG_ATTRIBUTE = der("2.25.37");
    public static final byte[] FIRST_LABEL_ATTRIBUTE = der("2.25.38");
    public static final byte[] SECOND_LABEL_ATTRIBUTE = der("2.25.39");
    public static final byte[] THIRD_LABEL_ATTRIBUTE = der("2.25.40");
    public static final byte[] IGNORED_OTHER_NAME = der("2.25.41");
    public static final byte[] TOLERATED_OTHER_NAME = der("2.25.42");
    public static final byte[] PRODUCT_NAME = der("2.25.43");
    public static final byte[] PRODUCT_VERSION = der("2.25.44");
    public static final byte[] PROTOCOL_ENCR_KEY = der("1.3.6.1.5.5.7.5.1.6");
    public static final byte[] SIG_CREATOR_PRODUCT = der("2.25.46");
    public static final byte[] SWISS_ZEFIX_ID = der("2.25.47");
    public static final byte[] CZECH_IK_MPSV = der("2.25.48");
    public static final byte[] ACCESS_METHOD_TRANSACTION_COORDINATOR = der("2.25.49");
    public static final byte[] OVERHASH_INSERT_POSITION = der("2.25.50");

    /** DER encoding: tag, length, content. */
    private final byte[] encoded;

    /**
     * Takes the array without copying it; each caller passes an array nothing else holds
     * (of(byte[]) clones its input, fromContent builds a new one), so no outside reference can
     * change an instance afterwards.
     */
    private ObjectIdentifier(byte[] encoded) {
        this.encoded = encoded;
    }

    /** Returns the identifier whose DER encoding (one of the constants) is given. */
    public static ObjectIdentifier of(byte[] encoded) {
        // Accepts only the short-form encoding der produces: at least one content byte, the tag
        // 0x06, and a second byte equal to the content length; 06 03 55 1D 0F passes because 3
        // equals 5 - 2, while any other tag or length is rejected. A null array fails here with a
        // NullPointerException.
        if (encoded.length < 3 || encoded[0] != 0x06 || encoded[1] != encoded.length - 2) {
            throw new IllegalArgumentException("Not a DER object identifier");
        }
        // Copies the array so that later writes to the caller's array, one of the public constants
        // included, cannot change this instance or its hash code.
        return new ObjectIdentifier(encoded.clone());
    }

    /** Returns the identifier in dotted form, e.g. "2.5.29.15". */
    public static ObjectIdentifier of(String dotted) {
        // Unlike of(byte[]) the result is not checked again; an arc that is not a decimal number
        // makes der throw NumberFormatException from the BigInteger or Integer parsing.
        return new ObjectIdentifier(der(dotted));
    }

    /**
     * Wraps bare content bytes, given without tag and length, in the tag 0x06 and a single length
     * byte; the length byte is what of(byte[]) later compares with the array length.
     */
    static ObjectIdentifier fromContent(byte[] content) {
        byte[] enc = new byte[content.length + 2];
        enc[0] = 0x06;
        enc[1] = (byte) content.length;
        System.arraycopy(content, 0, enc, 2, content.length);
        return new ObjectIdentifier(enc);
    }

    /** Returns true if the given DER encoding (one of the constants) is this identifier. */
    public boolean matches(byte[] encodedOid) {
        // Compares the whole encoding, tag and length included, so a constant matches only an
        // instance with the same bytes, for example one built from the same dotted string; a null
        // argument gives false.
        return Arrays.equals(encoded, encodedOid);
    }

    /** Returns the dotted form, e.g. "2.5.29.15". */
    public String getOidString() {
        // Decodes the content base-128: each byte shifts its low seven bits into value, and a byte
        // whose high bit is clear ends the current subidentifier. BigInteger keeps arcs of any
        // size exact, so long arcs such as 19200300 do not overflow.
        StringBuilder sb = new StringBuilder();
        BigInteger value = BigInteger.ZERO;
        boolean first = true;
        for (int i = 2; i < encoded.length; i++) {
            value = value.shiftLeft(7).or(BigInteger.valueOf(encoded[i] & 0x7f));
            if ((encoded[i] & 0x80) == 0) {
                if (first) {
                    // The first subidentifier carries two arcs as 40 × first + second; values of
                    // 80 or more always give first arc 2, smaller ones are split by division. For
                    // example 0x55 = 85 gives 2 and 85 - 80 = 5, and 0x2B = 43 gives 43 / 40 = 1
                    // and 43 - 40 = 3.
                    int top = value.compareTo(BigInteger.valueOf(80)) >= 0 ? 2 : value.intValue() / 40;
                    sb.append(top).append('.').append(value.subtract(BigInteger.valueOf(40L * top)));
                    first = false;
                } else {
                    sb.append('.').append(value);
                }
                // Resets the accumulator so the next subidentifier starts from zero; bytes after
                // the last one with a clear high bit add nothing to the text.
                value = BigInteger.ZERO;
            }
        }
        return sb.toString();
    }

    @Override
    public byte[] getEncoded() {
        // Returns a copy, so callers cannot change the bytes that equals and hashCode rely on.
        return encoded.clone();
    }

    @Override
    public void encode(OutputStream out) throws IOException {
        // Writes the stored DER bytes unchanged, tag and length included, with no re-encoding.
        out.write(encoded);
    }

    @Override
    public String toDisplayString(String indent, boolean first) {
        // When first is false the dotted form is returned without the indent prefix.
        return (first ? indent : "") + getOidString();
    }

    @Override
    public boolean equals(Object o) {
        // Equality is by encoded bytes, matching hashCode below, so instances from of(String) and
        // of(byte[]) for the same identifier are equal and can serve as map or set keys.
        return o instanceof ObjectIdentifier && Arrays.equals(encoded, ((ObjectIdentifier) o).encoded);
    }

    @Override
    public int hashCode() {
        // Hashes the same bytes that equals compares, which keeps the two consistent.
        return Arrays.hashCode(encoded);
    }

    /**
     * Builds the DER encoding of a dotted identifier: the first two arcs are merged into one
     * subidentifier, and each subidentifier is written big-endian in 7-bit groups, with the high
     * bit set on every byte but its last.
     */
    private static byte[] der(String dotted) {
        String[] arcs = dotted.split("\\.");
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        // Starts at the second arc because the first one is only folded into it below, never
        // written alone.
        for (int i = 1; i < arcs.length; i++) {
            BigInteger arc = new BigInteger(arcs[i]);
            if (i == 1) {
                arc = arc.add(BigInteger.valueOf(40L * Integer.parseInt(arcs[0])));
            }
            // Counts the 7-bit groups, rounding up; the floor of one writes a zero arc as a single
            // 0x00 byte, since zero has bit length 0. For example 113549 has bit length 17, so (17
            // + 6) / 7 = 3 groups.
            int groups = Math.max(1, (arc.bitLength() + 6) / 7);
            for (int g = groups - 1; g >= 0; g--) {
                // Takes groups from the most significant down: 113549 gives 6, 119 and 13, written
                // as 0x86, 0xF7, 0x0D, with the continuation bit 0x80 on all but the last.
                int b = arc.shiftRight(7 * g).intValue() & 0x7f;
                content.write(g > 0 ? b | 0x80 : b);
            }
        }
        // Reuses fromContent to add tag and length, then returns its array; a string with a single
        // arc leaves the content empty and yields 06 00.
        return fromContent(content.toByteArray()).encoded;
    }
}
