package welroren.secsignerext;

/**
 * A hash value with the identifier of its hash algorithm, as read from a DigestInfo.
 */
public class DigestResult {

    private final byte[] digest;

    private final ObjectIdentifier algorithmOid;

    /**
     * @param digest the hash value
     * @param algorithmOid the hash algorithm, or null if not known
     */
    public DigestResult(byte[] digest, ObjectIdentifier algorithmOid) {
        this.digest = digest;
        this.algorithmOid = algorithmOid;
    }

    public byte[] getDigest() {
        return digest;
    }

    public ObjectIdentifier getAlgorithmOid() {
        return algorithmOid;
    }
}
