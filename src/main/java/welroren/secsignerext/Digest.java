package welroren.secsignerext;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;

/**
 * A message digest (hash) with its algorithm identifier, computed by the JDK.
 */
public class Digest {

    /** Digests considered too weak for signatures made after 2016. */
    private static final Date WEAK_AFTER = new Date(1451606400000L);

    private final MessageDigest md;

    private final ObjectIdentifier oid;

    /**
     * @param jcaName the JDK name of the algorithm, e.g. "SHA-256"
     * @param oid the dotted identifier of the algorithm
     */
    protected Digest(String jcaName, String oid) {
        try {
            this.md = MessageDigest.getInstance(jcaName);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Digest " + jcaName + " is not available", e);
        }
        this.oid = ObjectIdentifier.of(oid);
    }

    public void update(byte[] data) {
        md.update(data);
    }

    public void update(byte[] data, int offset, int length) {
        md.update(data, offset, length);
    }

    /** Returns the digest of the data given so far and starts over. */
    public byte[] digest() {
        return md.digest();
    }

    public void reset() {
        md.reset();
    }

    /** Returns a new digest of the same algorithm. */
    public Digest newInstance() {
        return new Digest(md.getAlgorithm(), oid.getOidString());
    }

    public int getDigestLength() {
        return md.getDigestLength();
    }

    public ObjectIdentifier getAlgorithmOid() {
        return oid;
    }

    /** Returns the algorithm name, e.g. "SHA-256". */
    public String getAlgorithmName() {
        return md.getAlgorithm();
    }

    /**
     * Checks whether the digest may be trusted for a signature of the given date; adds a
     * problem entry if not.
     *
     * @param notBefore the start of validity of the signer certificate
     * @param signingDate the date of the signature
     * @param keyBits the key length, or -1 if not known here
     * @param ecBits the EC field length, or -1 if not known here
     * @param entity true if the signer is an organisation
     * @param problems problem entries are added here; may be null
     * @return true if the digest is acceptable
     */
    public boolean checkPolicy(Date notBefore, Date signingDate, int keyBits, int ecBits, boolean entity, List<ProtocolMessage> problems) {
        String name = md.getAlgorithm();
        boolean weak = name.startsWith("MD") || "SHA-1".equals(name) || "SHA".equals(name);
        if (weak && signingDate != null && signingDate.after(WEAK_AFTER)) {
            if (problems != null) {
                problems.add(new ProtocolMessage(6020, name));
            }
            return false;
        }
        return true;
    }
}
