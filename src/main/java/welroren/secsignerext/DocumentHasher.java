package welroren.secsignerext;

/**
 * Interface for the creation of a document hash.
 */
public interface DocumentHasher {

    /**
     * Create a document hash for the given object.
     *
     * @param doc The object.
     * @return The document hash based on the document's bytes.
     */
    Sha256Digest createHash(SignableDocument doc);
}
