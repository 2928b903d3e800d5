/*
 * Turns a digest algorithm, given as a dotted identifier or as a name, into a new Digest by a
 * linear search of one table of identifier and name pairs. Both lookups end in create, and an
 * unknown identifier or name fails with a ParseException, as does one the JDK cannot supply.
 */
package welroren.secsignerext;

import java.text.ParseException;

/**
 * Creates digests by algorithm identifier or name.
 */
public final class DigestRegistry {

    /**
     * Each row holds the dotted identifier first and the JDK algorithm name second; create passes
     * them to Digest in the reverse order.
     */
    private static final String[][] ALGORITHMS = {
        {"1.3.14.3.2.26", "SHA-1"}, {"2.16.840.1.101.3.4.2.4", "SHA-224"}, {"2.16.840.1.101.3.4.2.1", "SHA-256"},
        {"2.16.840.1.101.3.4.2.2", "SHA-384"}, {"2.16.840.1.101.3.4.2.3", "SHA-512"}, {"2.16.840.1.101.3.4.2.7", "SHA3-224"},
        {"2.16.840.1.101.3.4.2.8", "SHA3-256"}, {"2.16.840.1.101.3.4.2.9", "SHA3-384"}, {"2.16.840.1.101.3.4.2.10", "SHA3-512"},
        {"1.2.840.113549.2.5", "MD5"}, {"1.2.840.113549.2.2", "MD2"}, {"1.2.840.113549.2.4", "MD4"},
    };

    private DigestRegistry() {
    }

    /** Returns a new digest for the algorithm identifier. */
    public static Digest getInstance(ObjectIdentifier oid) throws ParseException {
        String dotted = oid.getOidString();
        for (String[] alg : ALGORITHMS) {
            if (alg[0].equals(dotted)) {
                return create(alg);
            }
        }
        throw new ParseException("Unsupported digest algorithm " + dotted, 0);
    }

    /** Returns a new digest for the name, e.g. "SHA-256" or "SHA256". */
    public static Digest getInstance(String name) throws ParseException {
        for (String[] alg : ALGORITHMS) {
            // Matches ignoring case, with or without the hyphens of the table name: "sha256"
            // equals "SHA-256" once its hyphen is removed, so the SHA-256 row is used.
            if (alg[1].equalsIgnoreCase(name) || alg[1].replace("-", "").equalsIgnoreCase(name)) {
                return create(alg);
            }
        }
        throw new ParseException("Unsupported digest algorithm " + name, 0);
    }

    /**
     * Digest reports a missing JDK algorithm as IllegalStateException; this turns it into a
     * ParseException at offset 0.
     */
    private static Digest create(String[] alg) throws ParseException {
        try {
            return new Digest(alg[1], alg[0]);
        } catch (IllegalStateException e) {
            throw new ParseException(e.getMessage(), 0);
        }
    }
}
