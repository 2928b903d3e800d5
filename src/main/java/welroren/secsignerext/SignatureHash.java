package welroren.secsignerext;

/**
 * A signature over a document hash, to be verified without the document: the hash as given by the
 * caller, its bytes, the signature and optionally the document's ID.
 */
public class SignatureHash {

    private final String hash;
    private final byte[] documentHash;
    private final byte[] signature;
    private final Long documentId;

    public SignatureHash(String hash, byte[] documentHash, byte[] signature, Long documentId) {
        this.hash = hash;
        this.documentHash = documentHash;
        this.signature = signature;
        this.documentId = documentId;
    }

    /** @return the hash as the caller gave it, returned with the result */
    public String getHash() {
        return hash;
    }

    public byte[] getDocumentHash() {
        return documentHash;
    }

    public byte[] getSignature() {
        return signature;
    }

    public Long getDocumentId() {
        return documentId;
    }
}
